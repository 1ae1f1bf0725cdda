package com.zenribex.ui.screens

/** No-op `onValueChange` for the read-only command-type dropdown's text field — selection
 * only happens through the menu items below it, so the field's own callback stays ignored. */
internal object CommandValueIgnored : (String) -> Unit {
    /**
     * Discarding the value means typed text never reaches any state.
     */
    override fun invoke(value: String) = Unit
}
