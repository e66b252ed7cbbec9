/*
 * Singleton function object that ignores its argument and always returns null.
 */
package com.fentato.phone.presentation.screens

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(_item: Any?): Any? = null
}
