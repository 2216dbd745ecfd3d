/*
 * Immutable settings for one code-login web screen: brand, texts, target URL, chips.
 */
package com.taldemex.cabinet

data class WorkspaceCodeWebConfig(
    val brandKey: String,
    val title: String,
    val subtitle: String,
    val targetUrl: String,
    val chips: List<String>,
)
