/*
 * Returns a text-change callback that stores each new string in nsUrlSetting.
 */
package com.zenribex.ui.screens

import androidx.compose.runtime.MutableState

internal fun NsUrlSettingUpdater(nsUrlSetting: MutableState<String>): (String) -> Unit =
    { nsUrlSetting.value = it }
