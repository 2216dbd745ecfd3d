/*
 * Reads pointer events in a Compose pointer scope and turns the first pressed pointer into a
 * normalised holo position. While a pointer is down, it marks touch as active, switches auto holo
 * off and records the motion time. When nothing is pressed, it only clears touch active and keeps
 * the last position.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal class MobicombShowcaseTouchTracker(
    private val touchActive: MutableState<Boolean>,
    private val autoHolo: MutableState<Boolean>,
    private val lastMotionAt: MutableState<Long>,
    private val touchHoloX: MutableState<Float>,
    private val touchHoloY: MutableState<Float>
) {
    // Declared as an extension because awaitPointerEvent may only be called on the scope's own receiver.
    suspend fun AwaitPointerEventScope.trackTouch() {
        // Runs until the surrounding coroutine is cancelled, and suspends in awaitPointerEvent
        // between events.
        while (true) {
            val event = awaitPointerEvent()
            val active = event.changes.firstOrNull { it.pressed }
            if (active == null) {
                touchActive.value = false
            } else {
                // Width and height are floored at 1 so a zero-sized layout cannot divide by zero.
                val w = size.width.toFloat().coerceAtLeast(1f)
                val h = size.height.toFloat().coerceAtLeast(1f)
                touchActive.value = true
                autoHolo.value = false
                lastMotionAt.value = System.currentTimeMillis()
                // For example, x = 150 in a 300-wide area gives 0.5. Positions outside the bounds
                // are clamped to 0.03 or 0.97.
                touchHoloX.value = (active.position.x / w).coerceIn(0.03f, 0.97f)
                touchHoloY.value = (active.position.y / h).coerceIn(0.03f, 0.97f)
            }
        }
    }
}
