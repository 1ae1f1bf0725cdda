/*
 * Reports a single-command retry with a toast: a short one on success, a long one naming the
 * command on failure.
 */
package com.zenribex.ui.screens

import android.content.Context
import android.widget.Toast

class RetryResult(
    private val context: Context,
    private val cmd: String
) : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, err: String?) {
        if (success) Toast.makeText(context, "重试成功", Toast.LENGTH_SHORT).show()
        else Toast.makeText(context, "重试失败：$cmd", Toast.LENGTH_LONG).show()
    }
}
