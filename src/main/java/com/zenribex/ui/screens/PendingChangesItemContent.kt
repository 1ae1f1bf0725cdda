/*
 * Renders the body of a rejection prompt for one pending change, reading and writing only state
 * objects owned by the caller. The reason field writes straight into rejectReason. Cancel clears
 * rejectTarget. Confirm hands the item, the action name "reject" and the caller's states to
 * actionChange. The scope, token manager, loading, error, observe and list states are not used
 * here except to pass them on to that call.
 */
package com.zenribex.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenribex.BackendApiClient
import com.zenribex.TokenManager
import com.zenribex.ui.theme.GrayScale
import com.zenribex.ui.theme.RedDanger

import kotlinx.coroutines.CoroutineScope

// Card content for rejecting a pending change: shows the change, a reason field and cancel/confirm buttons.
@Composable
internal fun ColumnScope.PendingChangesItemContent(
    item: BackendApiClient.PendingChangeItem,
    rejectReason: MutableState<String>,
    rejectTarget: MutableState<BackendApiClient.PendingChangeItem?>,
    scope: CoroutineScope,
    toast: MutableState<String?>,
    actingId: MutableState<Long?>,
    tokenManager: TokenManager,
    loadError: MutableState<String?>,
    loading: MutableState<Boolean>,
    onChanged: () -> Unit,
    observe: MutableState<Boolean>,
    items: MutableState<List<BackendApiClient.PendingChangeItem>?>
) {
    // Inner padding of 16dp, with 10dp between the title, change line, reason field and button
    // row.
    Column(
        modifier = Modifier
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = "拒绝变更",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            color = GrayScale.G900
        )
        // Joins field, old value and new value into one line, so field "name", old "A", new "B"
        // shows as "name: A → B".
        Text(
            text = item.field + ": " + item.oldValue + " → " + item.newValue,
            fontSize = 13.sp,
            color = GrayScale.G700
        )
        // Each keystroke replaces rejectReason.value, so the typed text lives in the caller's
        // state and survives recomposition of this card.
        OutlinedTextField(
            value = rejectReason.value,
            onValueChange = { rejectReason.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("请输入拒绝原因") },
            minLines = 2
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Cancel only clears rejectTarget and leaves rejectReason as typed.
            OutlinedButton(
                onClick = { rejectTarget.value = null },
                modifier = Modifier.weight(1f),
                content = { Text("取消") }
            )
            // Both buttons use weight 1f, so they split the row width equally. The reason is read
            // from rejectReason.value when clicked, so the latest typed text is sent.
            Button(
                onClick = {
                    actionChange(
                        item,
                        "reject",
                        rejectReason.value,
                        scope,
                        toast,
                        rejectTarget,
                        actingId,
                        tokenManager,
                        loadError,
                        loading,
                        { onChanged() },
                        observe,
                        items
                    )
                },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(
                    containerColor = RedDanger
                ),
                content = { Text("确认拒绝") }
            )
        }
    }
}
