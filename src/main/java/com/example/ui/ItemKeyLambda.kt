package com.example.ui

// Maps a list index to the item key computed from the index and the item
class ItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        // An index outside the list throws instead of producing a key.
        val item = items[index]
        return key(index, item)
    }
}
