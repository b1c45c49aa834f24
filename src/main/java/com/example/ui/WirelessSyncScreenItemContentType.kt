/*
 * Turns a list index into a content type by applying contentType to items[index].
 */
package com.example.ui

class WirelessSyncScreenItemContentType(
    private val contentType: Function1<Any?, Any?>, private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
