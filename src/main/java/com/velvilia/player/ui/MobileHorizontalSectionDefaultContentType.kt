package com.velvilia.player.ui

/** Default content type for horizontal section items: always null. */
object MobileHorizontalSectionDefaultContentType : (Any?) -> Any? {
    /**
     * Ignores the item, so every card in the section shares one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
