package com.zenribex.ui.screens

/** Page count of [AIScreen]'s pager state — always 3 pages. */
internal object PagerPageCount : () -> Int {
    /**
     * A fixed count of 3 gives pages at indices 0 to 2.
     */
    override fun invoke(): Int = 3
}
