package com.zenribex.ui.screens

/** No-op `onValueChange` for the engine dropdown's read-only text field — selection
 * only happens through the menu items below it, so the field's own callback stays
 * ignored. */
internal object EngineValueIgnored : (String) -> Unit {
    /**
     * Discarding the value means typed text never reaches any state.
     */
    override fun invoke(value: String) = Unit
}
