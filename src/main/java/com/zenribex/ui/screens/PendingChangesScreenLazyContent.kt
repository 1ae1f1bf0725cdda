/*
 * Builds the lazy list content, with one card for each pending change, and connects each card's
 * confirm and reject actions to shared mutable states. Confirm marks the card as acting and runs
 * the backend call on the IO dispatcher. It then reports the result through the toast state and
 * reloads the list. Reject only opens the reason dialog, by setting the target and clearing any
 * earlier reason.
 */
package com.zenribex.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import com.zenribex.BackendApiClient
import com.zenribex.TokenManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 基于独立状态输入构建待确认变更列表内容。 */
internal class PendingChangesScreenLazyContent(
    private val items: MutableState<List<BackendApiClient.PendingChangeItem>>,
    private val actingId: MutableState<Long?>,
    private val scope: CoroutineScope,
    private val tokenManager: TokenManager,
    private val toast: MutableState<String?>,
    private val loadError: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val onChanged: () -> Unit,
    private val observe: MutableState<Boolean>,
    private val rejectTarget: MutableState<BackendApiClient.PendingChangeItem?>,
    private val rejectReason: MutableState<String>
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        with(listScope) {
            // A card is shown as acting only when its id matches actingId, so one in-flight
            // confirm marks exactly one card.
            items(readItems(items)) { item ->
                PendingChangeCard(
                    item = item,
                    acting = readActingId(actingId) == item.id,
                    onConfirm = {
                        writeActingId(actingId, item.id)
                        scope.launch {
                            // runCatching turns any exception from getting the client or from the
                            // call itself into a failed Result, so the coroutine never crashes.
                            val r = withContext(Dispatchers.IO) { runCatching { tokenManager.backendClient().confirmPendingChange(item.id) } }
                            if (r.isSuccess) {
                                writeToast(toast, "✅ 已确认: ${r.getOrNull()}")
                                // The list is reloaded only on success; after a failure, the
                                // current items stay unchanged.
                                loadPendingChanges(tokenManager, scope, loadError, loading, onChanged, observe, items)
                            }
                            r.exceptionOrNull()?.let { writeToast(toast, "❌ 确认失败: ${it.message.orEmpty()}") }
                            // actingId is cleared after both success and failure, so the acting
                            // marker never stays on a card.
                            writeActingId(actingId, null)
                        }
                    },
                    onReject = { writeRejectTarget(rejectTarget, item); writeRejectReason(rejectReason, "") }
                )
            }
        }
    }
}
