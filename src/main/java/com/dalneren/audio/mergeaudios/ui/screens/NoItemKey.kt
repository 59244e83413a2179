/*
 * Key selector returning null for every item, so a lazy list falls back to position-based keys.
 */
package com.dalneren.audio.mergeaudios.ui.screens

internal object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
