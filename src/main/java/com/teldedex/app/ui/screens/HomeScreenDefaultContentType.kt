/*
 * Gives every list item a null content type, ignoring its argument.
 */
package com.teldedex.app.ui.screens

object HomeScreenDefaultContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
