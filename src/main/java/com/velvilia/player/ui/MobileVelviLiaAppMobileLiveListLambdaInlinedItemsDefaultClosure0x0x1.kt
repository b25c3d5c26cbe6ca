package com.velvilia.player.ui

/** Default content type for live list items: always null. */
object MobileVelviLiaAppMobileLiveListLambdaInlinedItemsDefaultClosure0x0x1 : (Any?) -> Any? {
    /**
     * Ignores the item, so every live row shares one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
