/*
 * Lists the kinds of player control icon; as a private top-level enum it is visible only within
 * this file.
 */
package com.taldemex.cabinet

private enum class PlayerIconKind {
    Play,
    Pause,
    Volume,
    Mute,
    Fullscreen,
    ExitFullscreen,
    Pip,
    Cast
}
