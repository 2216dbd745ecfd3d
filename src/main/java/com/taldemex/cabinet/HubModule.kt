/*
 * A fixed set of hub modules. Each key is used in the analytics source and path strings, and each
 * title is sent as the page title of an open event.
 */
package com.taldemex.cabinet

internal enum class HubModule(val key: String, val title: String, val short: String) {
    Iptv("iptv", "Клиенты + IPTV", "IPTV"),
    Vpn("vpn", "Клиенты + VPN", "VPN"),
    Bgw("bgw", "BGW модерация", "BGW"),
    Users("users", "Клиенты + пользователи", "CU"),
    Services("services", "Клиенты + услуги", "S"),
    Analytics("analytics", "Статистика", "ST"),
    RuMobile("rumobile", "RU Mobile Admin", "RU"),
}
