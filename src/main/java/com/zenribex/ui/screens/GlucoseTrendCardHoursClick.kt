/*
 * Binds the fixed hour count h to onHoursChange, giving a parameterless click handler.
 */
package com.zenribex.ui.screens

class GlucoseTrendCardHoursClick(
    private val onHoursChange: (Int) -> Unit,
    private val h: Int
) : () -> Unit {
    override fun invoke() = onHoursChange(h)
}
