package com.velvilia.player.ui

/** Default content type for horizontal section items: always null. */
object MobileUrbeTvAppMobileHorizontalSectionLambdaInlinedItemsDefaultClosure0x1x0x1 : (Any?) -> Any? {
    /**
     * Ignores the item, so every card in the section shares one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
