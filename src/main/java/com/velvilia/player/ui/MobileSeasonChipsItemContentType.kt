/*
 * Generic index-to-content-type adapter over a list of any type, used for the season chip row.
 */
package com.velvilia.player.ui

class MobileSeasonChipsItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
