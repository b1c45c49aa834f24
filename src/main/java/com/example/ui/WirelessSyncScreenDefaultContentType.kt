package com.example.ui

// Default content type for list items: every item shares the same (null) type.
object WirelessSyncScreenDefaultContentType : Function1<Any?, Any?> {
    /**
     * Returning null for every item gives all items one shared content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
