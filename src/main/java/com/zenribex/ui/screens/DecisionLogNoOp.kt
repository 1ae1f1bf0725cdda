package com.zenribex.ui.screens

/** No-op callback used by [DecisionLogPage]. */
internal object DecisionLogNoOp : () -> Unit {
    /**
     * Ignores every call; repeated invocations leave all state unchanged.
     */
    override fun invoke() = Unit
}
