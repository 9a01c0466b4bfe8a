package com.brilevio.simplefiles.ui

/**
 * Ignores its item and always returns null, giving every item one content type.
 */
internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
