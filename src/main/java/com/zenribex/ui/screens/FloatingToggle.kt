/*
 * Switch handler for the floating window that keeps the window, the floating_on preference and the
 * floatingOn state in step.
 */
package com.zenribex.ui.screens

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.MutableState
import com.zenribex.FloatingWindowManager

internal class FloatingToggle(
    private val context: android.content.Context,
    private val guardianPrefs: android.content.SharedPreferences,
    private val floatingPending: MutableState<Boolean>,
    private val floatingOn: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        if (checked) {
            // Without overlay permission, nothing is shown or saved. floatingPending records the
            // request and the system settings screen for this package opens, while floatingOn
            // stays unchanged.
            if (!Settings.canDrawOverlays(context)) {
                floatingPending.value = true
                val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:${context.packageName}")
                )
                context.startActivity(intent)
            } else {
                // Exceptions from show or hide are swallowed, so the preference and the state are
                // still updated.
                try { FloatingWindowManager.show(context) } catch (_: Exception) {}
                guardianPrefs.edit().putBoolean("floating_on", true).apply()
                floatingOn.value = true
            }
        } else {
            try { FloatingWindowManager.hide() } catch (_: Exception) {}
            guardianPrefs.edit().putBoolean("floating_on", false).apply()
            floatingOn.value = false
        }
    }
}
