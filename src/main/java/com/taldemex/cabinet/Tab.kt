/*
 * Lists the app's tabs, each with a short code and a display label.
 */
package com.taldemex.cabinet

enum class Tab(val short: String, val label: String) {
    Home("HOME", "Главная"), Tv("TV", "IPTV"), Vpn("VPN", "VPN"),
    Calc("KRW", "Финансы"), Services("BWG", "Nordlane"), Profile("ME", "Профиль")
}
