/*
 * Applies contentType to the list item at an index; out-of-range indexes throw.
 */
package com.fentato.phone.presentation.screens

private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
