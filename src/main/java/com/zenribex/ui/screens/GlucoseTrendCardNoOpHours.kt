/*
 * An (Int) -> Unit callback that ignores its argument and does nothing.
 */
package com.zenribex.ui.screens

object GlucoseTrendCardNoOpHours : (Int) -> Unit {
    override fun invoke(it: Int) {}
}
