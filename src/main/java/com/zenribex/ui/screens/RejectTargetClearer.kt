/*
 * Closes the reject reason dialog by resetting the reject target to null; the reason text is left
 * as it was.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState
import com.zenribex.BackendApiClient

/** 关闭拒绝理由对话框。 */
internal class RejectTargetClearer(
    private val rejectTarget: MutableState<BackendApiClient.PendingChangeItem?>
) : () -> Unit {
    override fun invoke() {
        writeRejectTarget(rejectTarget, null)
    }
}
