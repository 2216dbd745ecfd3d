/*
 * Holds one phone's catalog fields and derives display text from them: a lowercase search string,
 * a title and a subtitle.
 */
package com.taldemex.cabinet

data class AdminPhoneRef(
    val id: String,
    val code: String,
    val maker: String,
    val displayName: String,
    val family: String,
    val model: String,
    val memory: String,
    val factoryPrice: Int,
    val support: Int,
    val principal: Int,
    val imageUrl: String,
) {
    fun searchable(): String = listOf(id, code, maker, displayName, family, model, memory).joinToString(" ").lowercase()
    /**
     * Blank name or memory is skipped; if both are blank, the id is used instead.
     */
    fun title(): String = listOf(displayName, memory).filter { it.isNotBlank() }.joinToString(" ").ifBlank { id }
    fun subtitle(): String = listOf(
        maker.uppercase(),
        model,
        "원가 ${adminWon(factoryPrice)}",
        "지원 ${adminWon(support)}",
    ).joinToString(" · ")
}
