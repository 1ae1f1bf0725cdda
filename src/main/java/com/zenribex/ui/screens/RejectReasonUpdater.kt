/*
 * Forwards each edit of the rejection reason text into the shared reason state, replacing the
 * previous value.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState

/** 更新拒绝理由输入状态。 */
internal class RejectReasonUpdater(
    private val rejectReason: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        writeRejectReason(rejectReason, value)
    }
}
