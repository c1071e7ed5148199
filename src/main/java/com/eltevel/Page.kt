/*
 * Ties each page to a fixed number; getPageFromNumber maps back, e.g. 1 gives TOP.
 */
package com.eltevel

enum class Page(val page: Int) {
    NEW(0),
    TOP(1),
    FAVORITES(2);

    companion object {
        fun getPageFromNumber(number: Int): Page {
            Page.values().forEach {
                if (it.page == number) return it
            }
            // Numbers outside 0..2 throw.
            throw IllegalStateException("can not find name")
        }
    }
}
