package com.example.ui

// Content type lookup: reads the item at the index, but all items share the null type
class ItemTypeLambda(
    private val items: List<*>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        val item = items[index]
        // Every index gets the same null content type.
        return null
    }
}
