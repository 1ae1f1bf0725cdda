/*
 * Forwards a logout to onLoggedOut; when that callback is null, nothing happens.
 */
package com.zenribex.ui.screens

internal class LogoutAction(private val onLoggedOut: (() -> Unit)?) : () -> Unit {
    override fun invoke() {
        onLoggedOut?.invoke()
    }
}
