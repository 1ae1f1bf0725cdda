/*
 * A (String) -> Unit callback that ignores its argument and does nothing.
 */
package com.zenribex.ui.screens

object HomeScreenNoOpString : (String) -> Unit {
    override fun invoke(it: String) {}
}
