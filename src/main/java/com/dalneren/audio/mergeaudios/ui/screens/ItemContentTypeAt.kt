/*
 * Turns a per-item content-type function into a per-index one by reading items[index]; an
 * out-of-range index throws.
 */
package com.dalneren.audio.mergeaudios.ui.screens

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
