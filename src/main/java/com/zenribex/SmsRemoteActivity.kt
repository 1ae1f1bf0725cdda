/*
 * Lets the user store a target phone number and send fixed text commands to it by SMS, keeping a
 * short on-device log of each attempt. onCreate restores the saved number, wires the save button
 * and the seven command buttons through setupButton, then draws the log. A command press goes from
 * setupButton to a confirmation dialog to sendSms, which sends on a background thread and returns
 * to the UI thread to call saveRecord and then loadHistory. The number and the log share one
 * private SharedPreferences file, with the log held as a JSON array of maps with time, command and
 * status strings.
 */
package com.zenribex

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.telephony.SmsManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SmsRemoteActivity : AppCompatActivity() {
    companion object {
        private const val PREFS_NAME = "sms_history"
        private const val PHONE_KEY = "aaps_phone"
        private const val LOG_KEY = "sms_log"
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sms_remote)
        
        // The views are nullable, so a layout without one of these ids turns that feature off
        // instead of crashing, and the helpers below take them as nullable too.
        val etPhone: EditText? = findViewById<EditText>(R.id.etPhone)
        val btnSave: Button? = findViewById<Button>(R.id.btnSave)
        val layoutHistory: LinearLayout? = findViewById<LinearLayout>(R.id.layoutHistory)
        val tvHistoryEmpty: TextView? = findViewById<TextView>(R.id.tvHistoryEmpty)
        
        // Load saved phone
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val savedPhone = prefs.getString(PHONE_KEY, "")
        if (!savedPhone.isNullOrEmpty()) {
            etPhone?.setText(savedPhone)
        }
        
        // Save phone button
        btnSave?.setOnClickListener {
            // Trimmed so that a number made only of spaces counts as empty and is refused with a
            // toast instead of being stored.
            val phone = etPhone?.text.toString().trim()
            if (phone.isEmpty()) {
                Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Only the saved value comes back on the next launch; the command buttons read the
            // field's current text on each press, so sending does not need a prior save.
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                .putString(PHONE_KEY, phone)
                .apply()
            Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show()
        }
        
        // Button configs: (buttonId, command, displayName)
        setupButton(R.id.btnCmdTarget5, "TEMPTARGET 5.0 60", "📌 临时目标5.0 (60分钟)", etPhone, layoutHistory, tvHistoryEmpty)
        // Each call binds one button: the command string is sent as the SMS body and is what the
        // log records, while the display name only appears in the dialog and the toast.
        setupButton(R.id.btnCmdTarget10, "TEMPTARGET 10.0 45", "🔥 临时目标10.0 (45分钟)", etPhone, layoutHistory, tvHistoryEmpty)
        setupButton(R.id.btnCmdBolus, "BOLUS 1.0", "💉 大剂量1.0U", etPhone, layoutHistory, tvHistoryEmpty)
        setupButton(R.id.btnCmdCarbs, "CARBS 15", "🍚 碳水15g", etPhone, layoutHistory, tvHistoryEmpty)
        setupButton(R.id.btnCmdProfile, "PROFILE 1", "🔄 切回日常配置", etPhone, layoutHistory, tvHistoryEmpty)
        setupButton(R.id.btnCmdLoop0, "LOOP 0", "⏹️ 停循环", etPhone, layoutHistory, tvHistoryEmpty)
        setupButton(R.id.btnCmdLoop1, "LOOP 1", "▶️ 开循环", etPhone, layoutHistory, tvHistoryEmpty)
        
        // Load history
        loadHistory(layoutHistory, tvHistoryEmpty)
    }
    
    /**
     * Captures the views in the click listener, so every press re-reads the phone field and then
     * asks for confirmation before anything is sent.
     */
    private fun setupButton(btnId: Int, command: String, displayName: String, etPhone: EditText?, layoutHistory: LinearLayout?, tvHistoryEmpty: TextView?) {
        val btn: Button? = findViewById<Button>(btnId)
        btn?.setOnClickListener {
            val phone = etPhone?.text.toString().trim()
            if (phone.isEmpty()) {
                Toast.makeText(this, "请先输入AAPS手机号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            // Only the positive button reaches sendSms; a null negative listener just dismisses
            // the dialog.
            AlertDialog.Builder(this)
                .setTitle("确认发送")
                .setMessage("发送命令: $displayName\n到: $phone")
                .setPositiveButton("发送") { _, _ ->
                    sendSms(phone, command, displayName, layoutHistory, tvHistoryEmpty)
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }
    
    private fun sendSms(phone: String, command: String, displayName: String, layoutHistory: LinearLayout?, tvHistoryEmpty: TextView?) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "请授予短信权限", Toast.LENGTH_LONG).show()
            // The send is dropped after asking for permission and is not retried here, so the user
            // presses the button again once it is granted.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.SEND_SMS), 100)
            return
        }
        
        // The send runs off the main thread. With null sent and delivery intents there is no
        // delivery report, so success only means sendTextMessage did not throw.
        Thread {
            try {
                val smsManager = SmsManager.getDefault()
                smsManager.sendTextMessage(phone, null, command, null, null)
                
                // Toasts and views must be touched on the UI thread; saveRecord runs before
                // loadHistory so the new entry is already in the list that gets redrawn.
                runOnUiThread {
                    Toast.makeText(this, "✅ 已发送: $displayName", Toast.LENGTH_SHORT).show()
                    saveRecord(command, "✅ 发送成功")
                    loadHistory(layoutHistory, tvHistoryEmpty)
                }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this, "❌ 失败: ${e.message}", Toast.LENGTH_LONG).show()
                    saveRecord(command, "❌ 失败: ${e.message}")
                    loadHistory(layoutHistory, tvHistoryEmpty)
                }
            }
        }.start()
    }
    
    /**
     * Reads the whole log, appends one entry and writes it back, so the log grows by one entry per
     * send attempt, successful or not.
     */
    private fun saveRecord(command: String, status: String) {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val logStr = prefs.getString(LOG_KEY, "[]") ?: "[]"
        val type = object : TypeToken<MutableList<Map<String, String>>>() {}.type
        // Unparseable stored JSON falls back to an empty list, so the next save replaces the bad
        // log with a fresh one.
        val list: MutableList<Map<String, String>> = try {
            Gson().fromJson(logStr, type)
        } catch (e: Exception) {
            mutableListOf()
        }
        
        // Only the time of day is stored, with no date, so entries from different days cannot be
        // told apart.
        list.add(mapOf(
            "time" to SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date()),
            "command" to command,
            "status" to status
        ))
        
        // Keep last 50 records
        val trimmed = if (list.size > 50) list.takeLast(50) else list
        
        // Example: 50 stored entries plus the new one make 51, and takeLast(50) drops the oldest
        // before the list is written back.
        prefs.edit().putString(LOG_KEY, Gson().toJson(trimmed)).apply()
    }
    
    /**
     * Rebuilds the history panel from storage on every call rather than appending rows.
     */
    private fun loadHistory(layoutHistory: LinearLayout?, tvHistoryEmpty: TextView?) {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val logStr = prefs.getString(LOG_KEY, "[]") ?: "[]"
        val type = object : TypeToken<List<Map<String, String>>>() {}.type
        val history: List<Map<String, String>> = try {
            Gson().fromJson(logStr, type)
        } catch (e: Exception) {
            emptyList()
        }
        
        // Cleared first so that repeated calls after each send do not stack duplicate rows.
        layoutHistory?.removeAllViews()
        
        if (history.isEmpty()) {
            tvHistoryEmpty?.visibility = View.VISIBLE
        } else {
            tvHistoryEmpty?.visibility = View.GONE
            // Show most recent first
            for (item in history.takeLast(20).reversed()) {
                // Only the newest 20 of up to 50 entries are shown, newest on top: with 30
                // entries, takeLast gives entries 11 to 30, reversed to 30 down to 11. A missing
                // key shows "--", and a missing status shows 发送中.
                val time = item["time"] ?: "--"
                val cmd = item["command"] ?: "--"
                val status = item["status"] ?: "发送中"
                
                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { setMargins(0, 0, 0, 4) }
                    // setPadding takes raw pixels, so the spacing does not scale with screen
                    // density.
                    setPadding(10, 8, 10, 8)
                    setBackgroundResource(R.drawable.card_bg)
                }
                
                val tvTime = TextView(this).apply {
                    text = time
                    setTextColor(0xFF6B7280.toInt())
                    textSize = 11f
                }
                row.addView(tvTime)
                
                val tvCmd = TextView(this).apply {
                    text = cmd
                    setTextColor(0xFF1A1C1A.toInt())
                    textSize = 14f
                    setTypeface(null, android.graphics.Typeface.BOLD)
                }
                row.addView(tvCmd)
                
                val tvStatus = TextView(this).apply {
                    text = status
                    // Green only when the status contains 成功, so failures and the 发送中 fallback
                    // both show red.
                    setTextColor(if (status.contains("成功")) 0xFF2E7D32.toInt() else 0xFFC62828.toInt())
                    textSize = 11f
                }
                row.addView(tvStatus)
                
                layoutHistory?.addView(row)
            }
        }
    }
}
