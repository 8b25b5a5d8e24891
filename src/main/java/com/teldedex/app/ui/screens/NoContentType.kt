/*
 * A stateless singleton function that ignores its argument and always returns null.
 */
package com.teldedex.app.ui.screens

object NoContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
