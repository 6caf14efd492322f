package com.example.ui.screens

/**
 * Index must be within items, or the list lookup throws.
 */
class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
