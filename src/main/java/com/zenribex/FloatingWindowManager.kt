/*
 * Keeps one draggable overlay bubble showing glucose, trend arrow and time above other apps, with
 * all state held in this singleton. show stores the application context, asks for the overlay
 * permission if it is missing, and then adds the bubble. update writes new texts, or, when no
 * attached bubble exists, recreates it if the floating_on preference is set. hide removes the
 * bubble and clears the references; a tap on it opens BottomNavActivity, while a drag moves the
 * window. update and tryShowIfPrefOn do nothing until show has stored a context.
 */
package com.zenribex

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView

object FloatingWindowManager {

    /**
     * Null until a bubble is added successfully and again after hide; show checks it so a second
     * attached bubble is not created.
     */
    private var overlayView: View? = null
    private var params: WindowManager.LayoutParams? = null
    /**
     * Drag state for the current gesture, reset on each ACTION_DOWN.
     */
    private var initialX = 0
    private var initialY = 0
    private var initialTouchX = 0f
    private var initialTouchY = 0f
    private var isDragging = false

    // 存 Application 级别 context
    private var appContext: Context? = null

    /**
     * Returns null until init has run, so callers use safe calls and then silently do nothing.
     */
    private fun wm(): WindowManager? {
        val ctx = appContext ?: return null
        return ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    /**
     * Keeps the application context rather than the caller's, so a passed Activity is not held by
     * this singleton; the first call sets it and later calls keep it.
     */
    private fun init(context: Context) {
        if (appContext == null) {
            appContext = context.applicationContext
        }
    }

    fun isVisible(): Boolean = overlayView?.isAttachedToWindow == true

    /** 传入任意 context 启动悬浮窗，自动处理权限检查 */
    fun show(context: Context) {
        init(context)
        val ctx = appContext ?: return

        // Without the permission, this opens the system settings page for this package and
        // returns; nothing retries, so show has to be called again after the user grants it.
        if (!Settings.canDrawOverlays(ctx)) {
            try {
                val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + ctx.packageName)
                )
                // NEW_TASK is needed because the application context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(intent)
            } catch (e: Exception) { }
            return
        }

        if (overlayView != null && overlayView!!.isAttachedToWindow) return

        try {
            val inflater = LayoutInflater.from(ctx)
            val bubbleView = inflater.inflate(R.layout.floating_bubble, null)

            val layoutFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                @Suppress("DEPRECATION")
                WindowManager.LayoutParams.TYPE_PHONE
            }

            // 按屏幕密度计算悬浮窗大小
            val density = ctx.resources.displayMetrics.density
            // Example: at density 2.75, 70 * 2.75 = 192.5, which truncates to a 192 px square.
            val bubbleSize = (70 * density).toInt()

            val localParams = WindowManager.LayoutParams(
                bubbleSize, bubbleSize,
                layoutFlag,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
            )
            // x and y are pixel offsets from the top-left corner, so the bubble starts 200 px down
            // at the left edge.
            localParams.gravity = Gravity.TOP or Gravity.START
            localParams.x = 0
            localParams.y = 200

            // 拖动 + 点击
            bubbleView.setOnTouchListener { v, event ->
                when (event.action) {
                    // Records the window and finger positions so that ACTION_MOVE can add the
                    // finger's displacement to the starting window position.
                    MotionEvent.ACTION_DOWN -> {
                        initialX = localParams.x
                        initialY = localParams.y
                        initialTouchX = event.rawX
                        initialTouchY = event.rawY
                        isDragging = false
                        true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val dx = (event.rawX - initialTouchX).toInt()
                        val dy = (event.rawY - initialTouchY).toInt()
                        // Movement beyond 10 px on either axis, e.g. 12 px, marks the gesture as a
                        // drag; the window still follows smaller moves.
                        if (Math.abs(dx) > 10 || Math.abs(dy) > 10) {
                            isDragging = true
                        }
                        localParams.x = initialX + dx
                        localParams.y = initialY + dy
                        try {
                            wm()?.updateViewLayout(v, localParams)
                        } catch (e: Exception) { }
                        true
                    }
                    MotionEvent.ACTION_UP -> {
                        // A gesture that never crossed the threshold counts as a tap. It opens
                        // BottomNavActivity and brings an existing instance to the front instead
                        // of stacking a new one.
                        if (!isDragging) {
                            try {
                                val intent = Intent(ctx, BottomNavActivity::class.java)
                                intent.addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK or
                                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                )
                                ctx.startActivity(intent)
                            } catch (e: Exception) { }
                        }
                        true
                    }
                    else -> false
                }
            }

            try {
                // On any of these failures the method returns before storing the view, so
                // overlayView keeps its previous value and isVisible stays false.
                wm()?.addView(bubbleView, localParams)
            } catch (e: SecurityException) {
                return
            } catch (e: WindowManager.BadTokenException) {
                return
            } catch (e: IllegalStateException) {
                return
            }
            overlayView = bubbleView
            params = localParams
        } catch (e: Exception) {
            return
        }
    }

    fun update(glucose: String, arrow: String, time: String) {
        // When no attached bubble exists, this call's values are not shown; the bubble is
        // recreated if enabled and filled by the next update.
        val bubble = overlayView ?: run {
            // 悬浮窗不存在，尝试根据偏好自动创建
            tryShowIfPrefOn()
            return
        }
        // 确保 view 仍然挂在 WindowManager 上
        if (!bubble.isAttachedToWindow) {
            tryShowIfPrefOn()
            return
        }
        // post runs the text changes on the view's UI thread, so update can be called from another
        // thread.
        bubble.post {
            val gv = bubble.findViewById<TextView>(R.id.floatingGlucose)
            val av = bubble.findViewById<TextView>(R.id.floatingArrow)
            val tv = bubble.findViewById<TextView>(R.id.floatingTime)
            if (gv != null) gv.text = glucose
            if (av != null) av.text = arrow
            if (tv != null) tv.text = time
        }
    }

    /**
     * Reads floating_on from guardian_prediction and does nothing if show never stored a context.
     */
    private fun tryShowIfPrefOn() {
        val ctx = appContext ?: return
        val prefs = ctx.getSharedPreferences("guardian_prediction", Context.MODE_PRIVATE)
        if (prefs.getBoolean("floating_on", false)) {
            show(ctx)
        }
    }

    fun hide() {
        val bubble = overlayView ?: return
        if (bubble.isAttachedToWindow) {
            try {
                wm()?.removeView(bubble)
            } catch (e: Exception) { }
        }
        // The references are cleared even if removal threw, so the next show builds a fresh
        // bubble.
        overlayView = null
        params = null
    }
}
