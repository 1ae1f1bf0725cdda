/*
 * Immutable value holding iob, cob, basal and battery text with a Long ts.
 */
package com.zenribex.ui.screens

data class NsStatus(
    val iob: String,
    val cob: String,
    val basal: String,
    val battery: String,
    val ts: Long,
)
