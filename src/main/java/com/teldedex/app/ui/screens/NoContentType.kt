package com.teldedex.app.ui.screens

/**
 * Always returns null, so every item gets the same content type.
 */
object NoContentType : Function1<Any?, Void?> {
    override fun invoke(it: Any?): Void? {
        return null
    }
}
