/*
 * Content-type function that returns null for any item, so every row shares one type.
 */
package com.velvilia.player.ui

object EpisodeRowsDefaultContentType : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
