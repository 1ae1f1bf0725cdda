package com.zenribex.ui.screens

/**
 * Pairs a horizontal float position with a text label and an is12h flag.
 */
internal data class Tick(val x: Float, val is12h: Boolean, val label: String)
