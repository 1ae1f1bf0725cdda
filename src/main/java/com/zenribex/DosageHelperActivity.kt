/*
 * Suggests an insulin dose from an entered glucose value and carb amount, using IC, ISF and target
 * read once from the guardian_activation preferences in onCreate. Those three values are captured
 * in the button's click lambda, so changed preferences take effect only when the screen is
 * recreated. calculate validates the input, adds a carb dose to a correction dose, optionally
 * scales the sum for exercise, clamps it at zero, and writes a headline plus a step-by-step
 * breakdown. A glucose value passed in the current_bg extra is prefilled.
 */
package com.zenribex

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

class DosageHelperActivity : AppCompatActivity() {

    private lateinit var etBg: EditText
    private lateinit var etCarbs: EditText
    private lateinit var swExercise: Switch
    private lateinit var btnCalc: Button
    private lateinit var tvResult: TextView
    private lateinit var tvDetail: TextView
    private lateinit var tvIcIsfInfo: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate and setContentView so the dark theme applies to the
        // inflated layout.
        applyNightMode()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dosage_helper)

        etBg = findViewById(R.id.etHelperBg)
        etCarbs = findViewById(R.id.etHelperCarbs)
        swExercise = findViewById(R.id.swHelperExercise)
        btnCalc = findViewById(R.id.btnHelperCalc)
        tvResult = findViewById(R.id.tvHelperResult)
        tvDetail = findViewById(R.id.tvHelperDetail)
        tvIcIsfInfo = findViewById(R.id.tvHelperIcIsfInfo)

        // 返回按钮
        findViewById<Button>(R.id.btnHelperBack).setOnClickListener { finish() }

        // 从激活配置读取IC/ISF/目标值
        val prefs = getSharedPreferences("guardian_activation", Context.MODE_PRIVATE)
        // Values are stored as strings; a missing or non-numeric entry falls back to the default,
        // e.g. a stored "abc" gives IC 5.0.
        val ic = prefs.getString("ic", "5")?.toDoubleOrNull() ?: 5.0
        val isf = prefs.getString("isf", "2")?.toDoubleOrNull() ?: 2.0
        val target = prefs.getString("target", "5.5")?.toDoubleOrNull() ?: 5.5

        tvIcIsfInfo.text = "当前配置: IC=$ic g/U, ISF=$isf, 目标=$target mmol/L"

        btnCalc.setOnClickListener { calculate(ic, isf, target) }

        // 如果有传入当前血糖
        val currentBg = intent.getDoubleExtra("current_bg", -1.0)
        if (currentBg > 0) {
            etBg.setText(String.format(Locale.US, "%.1f", currentBg))
        }
    }

    private fun calculate(ic: Double, isf: Double, target: Double) {
        val bgStr = etBg.text.toString().trim()
        val carbStr = etCarbs.text.toString().trim()
        val bg = bgStr.toDoubleOrNull()
        val carbs = carbStr.toDoubleOrNull()

        // Glucose must lie in 1 to 35 inclusive, and carbs must be above 0 and at most 500; on
        // failure a toast is shown and the result views keep their old text.
        if (bg == null || bg < 1 || bg > 35) {
            Toast.makeText(this, "请输入有效血糖值 (1.0-35.0)", Toast.LENGTH_SHORT).show()
            return
        }
        if (carbs == null || carbs <= 0 || carbs > 500) {
            Toast.makeText(this, "请输入有效碳水 (1-500g)", Toast.LENGTH_SHORT).show()
            return
        }

        val isExercise = swExercise.isChecked
        // Example: 60 g carbs with IC 5 gives 12 U, and glucose 9.5 against target 5.5 with ISF 2
        // gives 2 U, so 14 U in total, or 9.8 U with the exercise factor 0.7, which scales the
        // correction part too.
        var exerciseFactor = if (isExercise) 0.7 else 1.0

        // mealBolus = 碳水量 / IC
        val mealBolus = carbs / ic
        // corrBolus = (血糖 - 目标) / ISF
        val corrBolusRaw = (bg - target) / isf

        // 运动逻辑
        val totalBolus = if (isExercise) {
            (mealBolus + corrBolusRaw) * exerciseFactor
        } else {
            mealBolus + corrBolusRaw
        }

        // 不能低于0
        val finalTotal = maxOf(0.0, totalBolus)
        val finalCorr = maxOf(0.0, corrBolusRaw)

        // 构建详情文本
        val detail = buildString {
            appendLine("📊 计算明细")
            appendLine("IC = $ic g/U, ISF = $isf mmol/L/U")
            appendLine("目标血糖 = $target mmol/L")
            appendLine("碳水剂量 = ${carbs}g / $ic = ${"%.2f".format(mealBolus)}U")
            // The breakdown prints the unclamped correction, so it can be negative even when the
            // total is clamped.
            appendLine("校正剂量 = ($bg - $target) / $isf = ${"%.2f".format(corrBolusRaw)}U")
            if (isExercise) {
                appendLine("运动模式: ×${exerciseFactor} (减30%)")
            }
            appendLine("---")
            appendLine("推荐总剂量: ${"%.2f".format(finalTotal)}U")
            // Reached when the sum is zero or negative, e.g. 3.5 mmol/L and 2 g carbs with the
            // defaults give 0.4 + (-1.0) = -0.6 U, which is clamped to 0.
            if (finalTotal <= 0) {
                appendLine("⚠️ 当前血糖偏低或不需校正，不建议注射")
            }
            if (isExercise) {
                appendLine("💪 运动中，请监测血糖变化")
            }
        }

        tvResult.text = if (finalTotal <= 0) {
            "⚠️ 无需注射"
        } else {
            "💉 推荐 ${"%.2f".format(finalTotal)} U"
        }
        // Opaque ARGB colors: orange for the no-injection case, green otherwise.
        tvResult.setTextColor(
            if (finalTotal <= 0) 0xFFFF6F00.toInt() else 0xFF2E7D32.toInt()
        )

        tvDetail.text = detail
    }

    private fun applyNightMode() {
        val prefs = getSharedPreferences("guardian_prefs", MODE_PRIVATE)
        if (prefs.getBoolean("night_mode", false)) {
            setTheme(R.style.Theme_Guardian_Dark)
        }
    }
}
