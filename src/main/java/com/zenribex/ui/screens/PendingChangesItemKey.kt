/*
 * Maps a list index to a stable key by applying the key function to the item at that index; an
 * out-of-range index throws.
 */
package com.zenribex.ui.screens

import com.zenribex.BackendApiClient

/** 按索引返回列表项的键。 */
class PendingChangesItemKey(
    private val key: (Any) -> Any?,
    private val items: List<BackendApiClient.PendingChangeItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
