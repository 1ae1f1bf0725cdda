/*
 * Fills a settings screen from SharedPreferences, then validates and saves each section when its
 * button is pressed. The dosing profile is also posted as JSON to a server on a background thread,
 * and the reply is handed back through runOnUiThread to update the button and status text. Values
 * are spread over several preference files: "guardian_activation" (spConfig),
 * "guardian_ai_settings", "guardian_prediction", "guardian_prefs" and "guardian_backend", so the
 * same key can live in more than one file. spConfig must be assigned in onCreate before any
 * listener or the activation thread reads it. The companion functions read the activation flags
 * and create the alert notification channels without needing an activity instance.
 */
package com.zenribex

import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds three form sections (dosing profile, AI settings, alert sound) plus a night-mode switch,
 * and each section saves on its own button.
 */
class ConfigActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; the click listeners and the activation callback rely on that having
     * run first, or reading it throws UninitializedPropertyAccessException.
     */
    private lateinit var spConfig: SharedPreferences
    /**
     * Must match the file name hard-coded in isActivated and wasSkipped, or those would read a
     * different file than the one this activity writes.
     */
    private val prefsName = "guardian_activation"

    override fun onCreate(savedInstanceState: Bundle?) {
        // 夜间模式：在 super 之前应用主题
        val darkMode = getSharedPreferences("guardian_prefs", MODE_PRIVATE).getBoolean("night_mode", false)
        // The flag is written by the night-mode switch further down, but it is only read here, so
        // a toggle takes effect the next time the activity is created.
        if (darkMode) setTheme(R.style.Theme_Guardian_Dark)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_config)

        spConfig = getSharedPreferences(prefsName, MODE_PRIVATE)

        val etIc = findViewById<EditText>(R.id.etIc)
        val etIsf = findViewById<EditText>(R.id.etIsf)
        val etTarget = findViewById<EditText>(R.id.etTarget)
        val etDia = findViewById<EditText>(R.id.etDia)
        val etMaxIob = findViewById<EditText>(R.id.etMaxIob)
        val etBasal00 = findViewById<EditText>(R.id.etBasal00)
        val etBasal06 = findViewById<EditText>(R.id.etBasal06)
        val etBasal23 = findViewById<EditText>(R.id.etBasal23)
        val btnActivate = findViewById<Button>(R.id.btnActivate)
        val tvStatus = findViewById<TextView>(R.id.tvConfigStatus)
        val tvSkip = findViewById<TextView>(R.id.tvSkip)

        // Prefill from saved config or defaults
        etIc.setText(spConfig.getString("ic", "8.0") ?: "8.0")
        // getString with a default still has a nullable Kotlin type, so the elvis repeats the
        // default. Values come back exactly as they were typed and saved, so "8" stays "8" rather
        // than "8.0".
        etIsf.setText(spConfig.getString("isf", "2.5") ?: "2.5")
        etTarget.setText(spConfig.getString("target", "5.5") ?: "5.5")
        etDia.setText(spConfig.getString("dia", "4") ?: "4")
        etMaxIob.setText(spConfig.getString("max_iob", "5.0") ?: "5.0")
        etBasal00.setText(spConfig.getString("basal_00", "0.20") ?: "0.20")
        etBasal06.setText(spConfig.getString("basal_06", "0.80") ?: "0.80")
        etBasal23.setText(spConfig.getString("basal_23", "0.30") ?: "0.30")

        // Activate button
        btnActivate.setOnClickListener {
            // The trimmed strings are what gets saved locally, while the parsed numbers below are
            // what goes into the request.
            val ic = etIc.text.toString().trim()
            val isf = etIsf.text.toString().trim()
            val target = etTarget.text.toString().trim()
            val dia = etDia.text.toString().trim()
            val maxIob = etMaxIob.text.toString().trim()
            val basal00 = etBasal00.text.toString().trim()
            val basal06 = etBasal06.text.toString().trim()
            val basal23 = etBasal23.text.toString().trim()

            // Validation
            val icVal = ic.toDoubleOrNull()
            val isfVal = isf.toDoubleOrNull()
            val targetVal = target.toDoubleOrNull()
            // DIA is parsed as an Int, so "4.5" becomes null and fails the DIA check, while "4"
            // passes.
            val diaVal = dia.toIntOrNull()
            val maxIobVal = maxIob.toDoubleOrNull()
            val b00 = basal00.toDoubleOrNull()
            val b06 = basal06.toDoubleOrNull()
            val b23 = basal23.toDoubleOrNull()

            if (icVal == null || icVal < 5 || icVal > 30) {
                showError(etIc, "IC范围: 5-30 g/U"); return@setOnClickListener
            }
            if (isfVal == null || isfVal < 1 || isfVal > 10) {
                showError(etIsf, "ISF范围: 1-10 mmol/L/U"); return@setOnClickListener
            }
            if (targetVal == null || targetVal < 3 || targetVal > 15) {
                showError(etTarget, "目标范围: 3-15 mmol/L"); return@setOnClickListener
            }
            if (diaVal == null || diaVal < 1 || diaVal > 8) {
                showError(etDia, "DIA范围: 1-8 小时"); return@setOnClickListener
            }
            // Zero is allowed here, unlike the AI per-meal and per-injection limits, which exclude
            // it.
            if (maxIobVal == null || maxIobVal < 0 || maxIobVal > 10) {
                showError(etMaxIob, "maxIOB范围: 0-10 U"); return@setOnClickListener
            }
            // The three basal rates share one combined check, so the toast cannot say which field
            // failed, and no field gets an error mark or focus.
            if (b00 == null || b00 < 0 || b00 > 5 || b06 == null || b06 < 0 || b06 > 5 || b23 == null || b23 < 0 || b23 > 5) {
                Toast.makeText(this, "基础率范围: 0-5 U/h", Toast.LENGTH_SHORT).show(); return@setOnClickListener
            }

            // Save to local
            spConfig.edit().apply {
                // Saving happens before the network call, so the values persist and prefill the
                // form next time even if activation fails. apply() writes asynchronously.
                putString("ic", ic)
                putString("isf", isf)
                putString("target", target)
                putString("dia", dia)
                putString("max_iob", maxIob)
                putString("basal_00", basal00)
                putString("basal_06", basal06)
                putString("basal_23", basal23)
                apply()
            }

            // Disabling the button blocks a second submit. Both the success and the failure paths
            // in activateProfile turn it back on.
            btnActivate.isEnabled = false
            btnActivate.text = "正在激活..."
            tvStatus.visibility = View.VISIBLE
            tvStatus.text = "正在连接服务器..."
            // Hex colour literals above Int.MAX_VALUE are Long in Kotlin, so toInt() is needed to
            // pass the ARGB bits as the Int that setTextColor expects.
            tvStatus.setTextColor(0xFF6B7280.toInt())

            // After the checks above, all parsed values are smart-cast to non-null. The basal
            // schedule is sent as three fixed start times, each paired with its rate.
            activateProfile(icVal, isfVal, targetVal, diaVal, maxIobVal, listOf(
                Pair("00:00", b00),
                Pair("06:00", b06),
                Pair("23:00", b23)
            ), btnActivate, tvStatus)
        }

        // ===== AI 配置区块 =====
        val swFakeCarbs = findViewById<android.widget.Switch>(R.id.swFakeCarbs)
        // The AI section has its own save button and validation, independent of profile
        // activation.
        val etMaxPerMeal = findViewById<EditText>(R.id.etMaxPerMeal)
        val etPerInject = findViewById<EditText>(R.id.etPerInject)
        val etIdealTarget = findViewById<EditText>(R.id.etIdealTarget)
        val rgAiMode = findViewById<android.widget.RadioGroup>(R.id.rgAiMode)
        val btnSaveAiSettings = findViewById<Button>(R.id.btnSaveAiSettings)
        val tvAiConfigStatus = findViewById<TextView>(R.id.tvAiConfigStatus)

        // 加载已保存的AI配置
        swFakeCarbs.isChecked = spConfig.getBoolean("fake_carbs_enabled", true)
        etMaxPerMeal.setText(spConfig.getString("max_per_meal", "8") ?: "8")
        etPerInject.setText(spConfig.getString("per_inject", "0.5") ?: "0.5")
        etIdealTarget.setText(spConfig.getString("ideal_target", "5.5") ?: "5.5")

        // An unknown or missing stored mode falls back to the full_auto radio button, matching the
        // fallback used when saving.
        when (spConfig.getString("ai_mode", "full_auto") ?: "full_auto") {
            "full_auto" -> rgAiMode.check(R.id.rbAiFullAuto)
            "observe"   -> rgAiMode.check(R.id.rbAiObserve)
            "notify"    -> rgAiMode.check(R.id.rbAiNotify)
            else        -> rgAiMode.check(R.id.rbAiFullAuto)
        }

        btnSaveAiSettings.setOnClickListener {
            val fakeCarbsEnabled = swFakeCarbs.isChecked
            val maxPerMealStr = etMaxPerMeal.text.toString().trim()
            val perInjectStr = etPerInject.text.toString().trim()
            val idealTargetStr = etIdealTarget.text.toString().trim()

            val maxPerMealVal = maxPerMealStr.toDoubleOrNull()
            val perInjectVal = perInjectStr.toDoubleOrNull()
            val idealTargetVal = idealTargetStr.toDoubleOrNull()

            // The lower bound is exclusive and the upper bound inclusive: "0" is rejected, "0.1"
            // and "30" are accepted.
            if (maxPerMealVal == null || maxPerMealVal <= 0 || maxPerMealVal > 30) {
                showError(etMaxPerMeal, "每餐上限: 0-30 U"); return@setOnClickListener
            }
            if (perInjectVal == null || perInjectVal <= 0 || perInjectVal > 5) {
                showError(etPerInject, "单次注入: 0-5 U"); return@setOnClickListener
            }
            if (idealTargetVal == null || idealTargetVal < 3 || idealTargetVal > 15) {
                showError(etIdealTarget, "理想目标: 3-15 mmol/L"); return@setOnClickListener
            }

            // checkedRadioButtonId is -1 when nothing is selected, and that case lands in the else
            // branch as full_auto.
            val aiMode = when (rgAiMode.checkedRadioButtonId) {
                R.id.rbAiFullAuto -> "full_auto"
                R.id.rbAiObserve   -> "observe"
                R.id.rbAiNotify    -> "notify"
                else               -> "full_auto"
            }

            // Both this block and the next write the same five keys with identical values. A new
            // AI setting has to be added to both blocks to keep the two files in step.
            spConfig.edit().apply {
                putBoolean("fake_carbs_enabled", fakeCarbsEnabled)
                putString("max_per_meal", maxPerMealStr)
                putString("per_inject", perInjectStr)
                putString("ideal_target", idealTargetStr)
                putString("ai_mode", aiMode)
                apply()
            }

            // 同步保存到 guardian_ai_settings
            getSharedPreferences("guardian_ai_settings", MODE_PRIVATE).edit().apply {
                putBoolean("fake_carbs_enabled", fakeCarbsEnabled)
                putString("max_per_meal", maxPerMealStr)
                putString("per_inject", perInjectStr)
                putString("ideal_target", idealTargetStr)
                putString("ai_mode", aiMode)
                apply()
            }

            tvAiConfigStatus.visibility = View.VISIBLE
            tvAiConfigStatus.setTextColor(0xFF2E7D32.toInt())
            tvAiConfigStatus.text = "✅ AI设置已保存"
            // Hides the confirmation after 2000 ms. The Handler is bound to the main looper, so
            // the runnable touches the view on the UI thread.
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                tvAiConfigStatus.visibility = View.GONE
            }, 2000)
            Toast.makeText(this, "AI设置已保存", Toast.LENGTH_SHORT).show()
        }

        // ===== 告警声音区块 =====
        val rgAlertSound = findViewById<RadioGroup>(R.id.rgAlertSound)
        val btnTestSound = findViewById<Button>(R.id.btnTestSound)
        val btnSaveSound = findViewById<Button>(R.id.btnSaveSound)
        val tvSoundStatus = findViewById<TextView>(R.id.tvSoundStatus)
        val swAlertMute = findViewById<Switch>(R.id.swAlertMute)

        // Any stored value other than soft or urgent, including a missing one, selects the default
        // radio button.
        val savedSound = spConfig.getString("alert_sound", "default") ?: "default"
        when (savedSound) {
            "soft" -> rgAlertSound.check(R.id.rbSoundSoft)
            "urgent" -> rgAlertSound.check(R.id.rbSoundUrgent)
            else -> rgAlertSound.check(R.id.rbSoundDefault)
        }

        swAlertMute.isChecked = spConfig.getBoolean("alert_muted", false)

        btnTestSound.setOnClickListener {
            // This radio-to-name mapping is repeated in the save listener and in
            // setupAlertSoundSettings, and they must agree for a saved name to restore the same
            // button.
            val sound = when (rgAlertSound.checkedRadioButtonId) {
                R.id.rbSoundSoft -> "soft"
                R.id.rbSoundUrgent -> "urgent"
                else -> "default"
            }
            playAlertSound(sound)
        }

        btnSaveSound.setOnClickListener {
            val sound = when (rgAlertSound.checkedRadioButtonId) {
                R.id.rbSoundSoft -> "soft"
                R.id.rbSoundUrgent -> "urgent"
                else -> "default"
            }

            // The sound choice and mute flag go both to spConfig and to "guardian_prediction".
            // Only the latter is read back by setupAlertSoundSettings.
            spConfig.edit()
                .putString("alert_sound", sound)
                .putBoolean("alert_muted", swAlertMute.isChecked)
                .apply()

            getSharedPreferences("guardian_prediction", MODE_PRIVATE).edit()
                .putString("alert_sound", sound)
                .putBoolean("alert_muted", swAlertMute.isChecked)
                .apply()

            tvSoundStatus.visibility = View.VISIBLE
            tvSoundStatus.setTextColor(0xFF2E7D32.toInt())
            tvSoundStatus.text = "✅ 声音设置已保存"
            Handler(Looper.getMainLooper()).postDelayed({
                tvSoundStatus.visibility = View.GONE
            }, 2000)
            Toast.makeText(this, "声音设置已保存", Toast.LENGTH_SHORT).show()
        }

        // Runs on every creation. Creating a channel with an existing id does not change its
        // importance, so repeated calls do not reset user choices.
        createAlertChannels(this)

        // 夜间模式开关
        val swNight = findViewById<android.widget.Switch>(R.id.swConfigNightMode)
        swNight.isChecked = getSharedPreferences("guardian_prefs", MODE_PRIVATE).getBoolean("night_mode", false)
        // The switch only stores the flag and shows a toast, without recreating the activity, so
        // the theme applied in onCreate stays until the next launch.
        swNight.setOnCheckedChangeListener { _, checked ->
            getSharedPreferences("guardian_prefs", MODE_PRIVATE).edit().putBoolean("night_mode", checked).apply()
            Toast.makeText(this, "夜间模式 ${if (checked) "已开启" else "已关闭"}", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * soft uses the system notification tone. urgent uses the alarm tone, or the notification tone
     * if no alarm tone is set. Any other name plays the bundled raw alarm. MediaPlayer.create
     * returns null when it cannot prepare, and mp?.apply then skips playback. Exceptions are
     * swallowed, so a failed test sound does nothing instead of crashing. The player releases
     * itself on completion.
     */
    private fun playAlertSound(sound: String) {
        try {
            val uri = when (sound) {
                "soft" -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                "urgent" -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                else -> null
            }
            val mp = if (uri != null) {
                MediaPlayer.create(this, uri)
            } else {
                try { MediaPlayer.create(this, R.raw.alarm) } catch (_: Exception) { null }
            }
            mp?.apply { setVolume(0.5f, 0.5f); setOnCompletionListener { release() }; start() }
        } catch (_: Exception) {}
    }

    /**
     * Marks the field with an error icon, moves focus to it so the user lands on the bad input,
     * and repeats the message as a toast.
     */
    private fun showError(editText: EditText, msg: String) {
        editText.error = msg
        editText.requestFocus()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Does the network work on a plain Thread because execute() blocks. All view updates are
     * posted back with runOnUiThread, since Android views may only be touched on the main thread.
     */
    private fun activateProfile(
        ic: Double, isf: Double, target: Double,
        dia: Int, maxIob: Double,
        basalRates: List<Pair<String, Double>>,
        btnActivate: Button, tvStatus: TextView
    ) {
        // Send to server on background thread
        Thread {
            try {
                val prefs = getSharedPreferences("guardian_backend", MODE_PRIVATE)
                // Prefers the user id stored under DataSource.KEY_USER_ID in "guardian_backend".
                // Otherwise it uses the first 8 characters of ANDROID_ID, or a fixed string if
                // ANDROID_ID is null.
                val userId = prefs.getString(DataSource.KEY_USER_ID, null) ?: run {
                    val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                    androidId?.take(8) ?: "00000000"
                }

                // Produces a body such as
                // {"user_id":"…","ic":8.0,"isf":2.5,"target":5.5,"dia":4,"max_iob":5.0,"basal_rates":[{"time":"00:00","rate":0.2},…]}.
                val json = JSONObject().apply {
                    put("user_id", userId)
                    put("ic", ic)
                    put("isf", isf)
                    put("target", target)
                    put("dia", dia)
                    put("max_iob", maxIob)
                    put("basal_rates", JSONArray().apply {
                        for ((time, rate) in basalRates) {
                            put(JSONObject().apply {
                                put("time", time)
                                put("rate", rate)
                            })
                        }
                    })
                }

                // A new client is built for each activation, with a 15 s connect timeout and a 30
                // s read timeout. A timeout throws and lands in the catch branch.
                val client = createRelaxedClient()
                val body = json.toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaType())
                val request = Request.Builder()
                    .url(TokenManager.getInstance(this).apiUrl + "/api/activate_profile")
                    .post(body)
                    .addHeader("User-Agent", "ZenriBex/5.0")
                    .build()

                // The HTTP status code is not checked. The outcome depends only on the "success"
                // field of the JSON body.
                val response = client.newCall(request).execute()
                val respBody = response.body?.string() ?: ""
                // A body that is not JSON becomes null, which gives success=false and msg
                // "服务器无响应". Traced for JSON: {"error":"x"} gives msg "x",
                // {"message":"y","error":"x"} gives "y", and {} gives "激活失败".
                val result = try { JSONObject(respBody) } catch (_: Exception) { null }

                val success = result?.optBoolean("success", false) ?: false
                val msg = result?.optString("message", result?.optString("error", "激活失败")) ?: "服务器无响应"

                runOnUiThread {
                    btnActivate.isEnabled = true
                    btnActivate.text = "生成9套配置并激活"
                    tvStatus.visibility = View.VISIBLE
                    if (success) {
                        tvStatus.setTextColor(0xFF2E7D32.toInt())
                        tvStatus.text = "✅ 激活成功！共生成9套配置"
                        // Sets activated and clears skipped together, so isActivated then returns
                        // true and wasSkipped returns false.
                        spConfig.edit().putBoolean("activated", true)
                            .putLong("activated_at", System.currentTimeMillis())
                            .putBoolean("skipped", false).apply()
                        Toast.makeText(this, "配置激活成功！", Toast.LENGTH_LONG).show()
                        // Delays finish() by 1.5 s so the success text and toast stay visible
                        // before the screen closes.
                        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                            finish()
                        }, 1500)
                    } else {
                        tvStatus.setTextColor(0xFFD50000.toInt())
                        tvStatus.text = "❌ $msg"
                        AlertDialog.Builder(this)
                            .setTitle("激活码验证失败")
                            .setMessage("服务器验证失败: $msg\n请输入正确的激活码后重试")
                            .setPositiveButton("重试", null)
                            .show()
                    }
                }
            } catch (e: Exception) {
                // Any exception on the request thread, including timeouts and DNS failures,
                // restores the button and shows the exception message cut to 50 characters.
                runOnUiThread {
                    btnActivate.isEnabled = true
                    btnActivate.text = "生成9套配置并激活"
                    tvStatus.visibility = View.VISIBLE
                    tvStatus.setTextColor(0xFFD50000.toInt())
                    tvStatus.text = "❌ 连接失败: ${e.message?.take(50) ?: "未知错误"}"
                    
                    AlertDialog.Builder(this)
                        .setTitle("网络连接失败")
                        .setMessage("无法连接服务器，请检查网络后重试")
                        .setPositiveButton("重试", null)
                        .show()
                }
            }
        }.start()

        // 设置告警声音
        setupAlertSoundSettings()
        // This runs on the UI thread right after the request thread starts, not after the
        // response. From here on the test and save sound buttons use the listeners from
        // setupAlertSoundSettings, which replace those set in onCreate.
    }

    /**
     * Restores the radio buttons and the mute switch from "guardian_prediction", not from
     * spConfig, and registers new test and save handlers on the same views.
     */
    private fun setupAlertSoundSettings() {
        val rgAlertSound = findViewById<RadioGroup>(R.id.rgAlertSound)
        val btnTestSound = findViewById<Button>(R.id.btnTestSound)
        val btnSaveSound = findViewById<Button>(R.id.btnSaveSound)
        val tvSoundStatus = findViewById<TextView>(R.id.tvSoundStatus)
        val swAlertMute = findViewById<android.widget.Switch>(R.id.swAlertMute)
        
        val prefs = getSharedPreferences("guardian_prediction", MODE_PRIVATE)
        val currentSound = prefs.getString("alert_sound", "default") ?: "default"
        
        when(currentSound) {
            "soft" -> rgAlertSound.check(R.id.rbSoundSoft)
            "urgent" -> rgAlertSound.check(R.id.rbSoundUrgent)
            else -> rgAlertSound.check(R.id.rbSoundDefault)
        }
        
        swAlertMute.isChecked = prefs.getBoolean("alert_muted", false)
        
        btnTestSound.setOnClickListener {
            // The test raises the alarm stream to its maximum volume before playing the bundled
            // alarm at full player volume. The raised stream volume remains after the sound ends.
            val am = getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
            am.setStreamVolume(android.media.AudioManager.STREAM_ALARM,
                am.getStreamMaxVolume(android.media.AudioManager.STREAM_ALARM), 0)
            try {
                val mp = MediaPlayer.create(this, R.raw.alarm)
                mp.setVolume(1f, 1f)
                mp.start()
                mp.setOnCompletionListener { it.release() }
            } catch (_: Exception) {}
        }
        
        btnSaveSound.setOnClickListener {
            val sound = when(rgAlertSound.checkedRadioButtonId) {
                R.id.rbSoundSoft -> "soft"
                R.id.rbSoundUrgent -> "urgent"
                else -> "default"
            }
            
            // Writes only to "guardian_prediction", so spConfig's alert_sound and alert_muted are
            // no longer updated through this handler.
            prefs.edit()
                .putString("alert_sound", sound)
                .putBoolean("alert_muted", swAlertMute.isChecked)
                .apply()
            
            // Calls the channel setup again after saving. Existing channels keep their importance,
            // so this only matters if a channel has not been created yet.
            createAlertChannels(this)
            
            tvSoundStatus.visibility = View.VISIBLE
            tvSoundStatus.setTextColor(0xFF2E7D32.toInt())
            // Echoes the stored sound name and the mute state, so the user can confirm exactly
            // what was written.
            tvSoundStatus.text = "✅ 告警声音已保存: $sound, 静音: ${if(swAlertMute.isChecked) "开" else "关"}"
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                tvSoundStatus.visibility = View.GONE
            }, 2000)
        }
    }

    private fun createRelaxedClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Static helpers so other screens can check activation state or set up channels with only a
     * Context.
     */
    companion object {
        fun isActivated(context: Context): Boolean {
            return context.getSharedPreferences("guardian_activation", MODE_PRIVATE)
                .getBoolean("activated", false)
        }

        /**
         * True only after a skipped flag has been stored as true. A successful activation resets
         * it to false.
         */
        fun wasSkipped(context: Context): Boolean {
            return context.getSharedPreferences("guardian_activation", MODE_PRIVATE)
                .getBoolean("skipped", false)
        }
        
        fun createAlertChannels(context: Context) {
            // Notification channels exist from Android 8.0 (API 26). On earlier versions this
            // returns without doing anything.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Three channel ids, one per sound option, each with a different importance: high for
            // default, default for soft, max for urgent.
            val channels = listOf(
                Triple("alert_default",  "血糖告警(默认)", NotificationManager.IMPORTANCE_HIGH),
                Triple("alert_soft",     "血糖告警(柔和)", NotificationManager.IMPORTANCE_DEFAULT),
                Triple("alert_urgent",   "血糖告警(紧急)", NotificationManager.IMPORTANCE_MAX)
            )
            for ((id, name, imp) in channels) {
                val ch = NotificationChannel(id, name, imp).apply {
                    description = "低血糖预警通知"
                    enableVibration(true)
                    setShowBadge(true)
                }
                // Registers each channel. The id stays fixed, so a name or description change here
                // updates the existing channel, while its importance stays as first created.
                nm.createNotificationChannel(ch)
            }
        }
    }
}
