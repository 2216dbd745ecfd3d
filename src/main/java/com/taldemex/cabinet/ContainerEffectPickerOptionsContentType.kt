package com.taldemex.cabinet

// Maps an item index to the content type of the item at that position.
class ContainerEffectPickerOptionsContentType(
    private val contentType: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>
) : (Int) -> Any? {
    /**
     * Same index rule as the key lookup; the type comes from the item, not its position.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
