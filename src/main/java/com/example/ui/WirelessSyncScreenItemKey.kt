/*
 * Turns a list index into a key by applying key to items[index].
 */
package com.example.ui

class WirelessSyncScreenItemKey(
    private val key: Function1<Any?, Any>, private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items.get(index))
    }
}
