package com.taldemex.cabinet

/**
 * Private to this file, so no code outside it can name these styles.
 */
private enum class ShortLinkQrStyle {
    Standard,
    Vip,
    Verified
}
