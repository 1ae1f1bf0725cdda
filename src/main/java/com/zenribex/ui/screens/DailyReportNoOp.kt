/*
 * A shared do-nothing callback for any parameter that needs a () -> Unit.
 */
package com.zenribex.ui.screens

internal object DailyReportNoOp : () -> Unit {
    override fun invoke() = Unit
}
