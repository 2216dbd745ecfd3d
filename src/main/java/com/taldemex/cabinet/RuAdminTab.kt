/*
 * Tabs of the admin screen, each carrying its Russian display title.
 */
package com.taldemex.cabinet

internal enum class RuAdminTab(val title: String) {
    Main("Главное"),
    Tariffs("Тарифы"),
    Phones("Телефоны"),
    Gifts("Подарки"),
    Json("JSON")
}
