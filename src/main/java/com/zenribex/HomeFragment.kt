/*
 * Shows the home screen: onCreateView sets the hint and glucose placeholder based on the
 * TokenManager login state. updateGlucose and updateTir are called from outside to push values
 * into the layout. Both do nothing while no view exists.
 */
package com.zenribex

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

class HomeFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        val ctx  = requireContext()
        val tm   = TokenManager.getInstance(ctx)

        val tvHint: TextView     = view.findViewById(R.id.tv_hint)
        val tvGlucose: TextView  = view.findViewById(R.id.tv_glucose)

        // 未登录 → 显示引导提示，不显示血糖数值
        if (!tm.isLoggedIn) {
            // When logged out, the hint keeps its layout text and the glucose shows "--".
            tvHint.visibility    = View.VISIBLE
            tvGlucose.text       = "--"
        } else {
            // 已登录 → 提示数据加载中
            tvHint.text          = "数据加载中..."
            tvHint.visibility    = View.VISIBLE
        }
        return view
    }

    /** 更新血糖数值显示 */
    fun updateGlucose(value: Float) {
        // view is null before onCreateView and after the view is destroyed, and updates in that
        // window are dropped.
        val v = view ?: return
        val card = v.findViewById<TextView>(R.id.tv_glucose)
        // Shows one decimal, so 6.27 is displayed as "6.3".
        card.text = String.format("%.1f", value)
        // 颜色：低血糖红 / 正常深灰 / 高血糖橙
        card.setTextColor(android.graphics.Color.parseColor(
            when {
                // Both bounds are strict: 3.9 and 10.0 themselves use the normal color, while 10.1
                // takes the high branch.
                value < 3.9f  -> "#EF4444"
                value > 10.0f -> "#F59E0B"
                else          -> "#1F2937"
            }
        ))
        // 收到数据后隐藏引导提示
        v.findViewById<TextView>(R.id.tv_hint).visibility = View.GONE
    }

    /** 更新 TIR 统计数据 */
    fun updateTir(tir: String, avg: String, low: String, high: String) {
        val v = view ?: return
        v.findViewById<TextView>(R.id.tv_tir).text  = tir
        v.findViewById<TextView>(R.id.tv_avg).text  = avg
        v.findViewById<TextView>(R.id.tv_low).text  = low
        v.findViewById<TextView>(R.id.tv_high).text = high
    }
}
