package com.taldemex.cabinet

// Maps an item index to the key of the item at that position.
class ContainerEffectPickerOptionsKey(
    private val key: (Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>
) : (Int) -> Any {
    /**
     * Throws if index is outside items; the lazy list only asks for indices it was given.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
