/*
 * Implements the reject confirmation as a callable object that checks the trimmed reason, clears
 * rejectTarget, marks the item in actingId, then runs the backend call on the IO dispatcher inside
 * the given scope. The result chooses between a success toast followed by a list reload and an
 * error toast.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState
import com.zenribex.BackendApiClient
import com.zenribex.TokenManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Confirms the reject dialog: validates the reason, sends the rejection and reloads the list on success.
internal class RejectPendingChangeAction(
    private val target: BackendApiClient.PendingChangeItem,
    private val scope: CoroutineScope,
    private val rejectReason: MutableState<String>,
    private val toast: MutableState<String>,
    private val rejectTarget: MutableState<BackendApiClient.PendingChangeItem?>,
    private val actingId: MutableState<Long?>,
    private val tokenManager: TokenManager,
    private val loadError: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val onChanged: () -> Unit,
    private val observe: MutableState<Boolean>,
    private val items: MutableState<List<BackendApiClient.PendingChangeItem>>
) : () -> Unit {

    override fun invoke() {
        val reason = rejectReason.value.trim()
        // A blank or whitespace-only reason only sets a toast, so rejectTarget stays set and no
        // request is sent.
        if (reason.isEmpty()) {
            toast.value = "请填写拒绝原因"
            return
        }
        val targetId = target.id
        rejectTarget.value = null
        actingId.value = targetId
        scope.launch {
            // Exceptions become Result.failure, so every error reaches the onFailure toast instead
            // of escaping the coroutine.
            val result = withContext(Dispatchers.IO) {
                try {
                    BackendApiClient().rejectPendingChangeV2(tokenManager.apiUrl, tokenManager.token, targetId, reason)
                } catch (e: Exception) {
                    Result.failure<String>(e)
                }
            }
            result.onSuccess { msg ->
                toast.value = "已拒绝: $msg"
                loadPendingChanges(tokenManager, scope, loadError, loading, onChanged, observe, items)
            }
            result.onFailure { e ->
                toast.value = "❌ 拒绝失败: ${e.message ?: ""}"
            }
            // This runs after both handlers, clearing actingId whichever outcome occurred.
            actingId.value = null
        }
    }
}
