/*
 * Shows a profile screen that switches between signed-out cards (register, login) and signed-in
 * cards (user, baseline setup) according to TokenManager state. updateUI reads that state, sets
 * card visibility and attaches the click listeners. It runs from onCreateView and again from
 * onResume. Each action runs a BackendApiClient call on a new Thread, returns through
 * activity.runOnUiThread, writes any result into TokenManager and usually calls updateUI to
 * redraw. Baseline setup starts a job, then polls its status through pollHandler until it is done
 * or fails, and onDestroyView cancels any poll still pending.
 */
package com.zenribex

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zenribex.ui.StepProgressView

class ProfileFragment : Fragment() {

    /**
     * Assigned in onCreateView before the first updateUI. Read on every redraw and written by the
     * register, login, init and logout callbacks.
     */
    private lateinit var tokenManager: TokenManager
    /**
     * Bound to the main looper, so polling runnables run on the UI thread. onDestroyView clears it
     * to stop pending polls.
     */
    private val pollHandler = Handler(Looper.getMainLooper())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_profile, container, false)
        // Must be set before updateUI, which reads login and init state from it.
        tokenManager = TokenManager.getInstance(requireContext())
        updateUI(v)
        return v
    }

    override fun onDestroyView() {
        // Polls scheduled for this view stop with it.
        pollHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // view is null before onCreateView and after the view is destroyed. Redrawing here makes
        // the cards match TokenManager as it stands on resume.
        val v = view ?: return
        updateUI(v)
    }

    /**
     * Three layouts are possible: signed out, signed in but not initialized, and signed in and
     * running. Listeners are set again on each call, and setOnClickListener replaces a view's
     * earlier listener, so repeated calls do not add duplicates.
     */
    private fun updateUI(v: View) {
        val cardRegister = v.findViewById<LinearLayout>(R.id.card_register)
        val cardLogin = v.findViewById<LinearLayout>(R.id.card_login)
        val cardUser = v.findViewById<LinearLayout>(R.id.card_user)
        val cardBaseline = v.findViewById<LinearLayout>(R.id.card_baseline)

        val tvUserName = v.findViewById<TextView>(R.id.tv_user_name)
        val tvUserUid = v.findViewById<TextView>(R.id.tv_user_uid)
        val tvUserStatus = v.findViewById<TextView>(R.id.tv_user_status)
        val tvBaselineStatus = v.findViewById<TextView>(R.id.tv_baseline_status)

        if (!tokenManager.isLoggedIn) {
            cardRegister.visibility = View.VISIBLE
            cardLogin.visibility = View.VISIBLE
            cardUser.visibility = View.GONE
            cardBaseline.visibility = View.GONE

            setupRegisterListeners(v)
            setupLoginListeners(v)
        } else {
            cardRegister.visibility = View.GONE
            cardLogin.visibility = View.GONE
            cardUser.visibility = View.VISIBLE
            tvUserName.text = tokenManager.nickname ?: "用户"
            // A 20-character uid shows its first 16 characters followed by "...". A uid of 16
            // characters or fewer still gets "..." appended, and a null uid shows "--".
            val uidShort = tokenManager.uid?.let { it.take(16) + "..." } ?: "--"
            tvUserUid.text = "UID: $uidShort"

            // isInitialized is consulted only for a logged-in user.
            if (tokenManager.isInitialized) {
                cardBaseline.visibility = View.GONE
                tvUserStatus.text = "运行中"
                tvUserStatus.setTextColor(Color.parseColor("#10B981"))
            } else {
                cardBaseline.visibility = View.VISIBLE
                tvUserStatus.text = "未初始化"
                tvUserStatus.setTextColor(Color.parseColor("#3B82F6"))
                tvBaselineStatus.text = "AI基线未初始化"
                v.findViewById<View>(R.id.btn_start_init).visibility = View.VISIBLE
                setupBaselineListeners(v)
            }
        }

        // Attached in both branches, even while the user card is hidden.
        setupLogoutListener(v)
    }

    private fun setupRegisterListeners(v: View) {
        v.findViewById<Button>(R.id.btn_register).setOnClickListener {
            // A null text becomes an empty string, so the check below covers both cases.
            val watchId = v.findViewById<EditText>(R.id.et_watch_id).text?.toString() ?: ""
            val nickname = v.findViewById<EditText>(R.id.et_nickname).text?.toString() ?: ""
            // Only the watch id is required. An empty nickname is sent and stored as it is.
            if (watchId.isEmpty()) {
                val err = v.findViewById<TextView>(R.id.tv_register_error)
                err.text = "手表ID不能为空"
                err.visibility = View.VISIBLE
                return@setOnClickListener
            }
            val client = BackendApiClient()
            // The label shows progress during the request. On success updateUI hides this card,
            // and on failure the label is restored below.
            v.findViewById<Button>(R.id.btn_register).text = "注册中..."
            Thread {
                // The last two arguments are always sent as empty strings.
                val result = client.register(watchId, nickname, "", "")
                // With no activity attached, the result is dropped and nothing is stored in
                // TokenManager.
                activity?.runOnUiThread {
                    if (result.success) {
                        tokenManager.token = result.token
                        tokenManager.uid = result.uid
                        // The nickname comes from the local input field, while login takes it from
                        // the server result.
                        tokenManager.nickname = nickname
                        updateUI(v)
                    } else {
                        val err = v.findViewById<TextView>(R.id.tv_register_error)
                        err.text = result.error ?: "注册失败"
                        err.visibility = View.VISIBLE
                        v.findViewById<Button>(R.id.btn_register).text = "注册新账号"
                    }
                }
            }.start()
        }
    }

    private fun setupLoginListeners(v: View) {
        v.findViewById<Button>(R.id.btn_send_code).setOnClickListener {
            val uid = v.findViewById<EditText>(R.id.et_login_uid).text?.toString() ?: ""
            // An empty uid does nothing and shows no error.
            if (uid.isEmpty()) return@setOnClickListener
            val client = BackendApiClient()
            Thread {
                // The label changes once the call returns and tells whether the code was sent.
                val sent = client.sendCode(uid)
                activity?.runOnUiThread {
                    v.findViewById<Button>(R.id.btn_send_code).text = if (sent) "已发送" else "发送失败"
                }
            }.start()
        }

        v.findViewById<Button>(R.id.btn_login).setOnClickListener {
            val uid = v.findViewById<EditText>(R.id.et_login_uid).text?.toString() ?: ""
            val code = v.findViewById<EditText>(R.id.et_login_code).text?.toString() ?: ""
            // Both fields are required. Missing input is ignored without a message.
            if (uid.isEmpty() || code.isEmpty()) return@setOnClickListener
            val client = BackendApiClient()
            Thread {
                val result = client.loginV3(uid, code)
                activity?.runOnUiThread {
                    if (result.success) {
                        tokenManager.token = result.token
                        tokenManager.uid = result.uid
                        tokenManager.nickname = result.nickname
                        // Copying isInitialized lets updateUI go straight to the running state or
                        // to the baseline card.
                        tokenManager.isInitialized = result.isInitialized
                        updateUI(v)
                    } else {
                        val err = v.findViewById<TextView>(R.id.tv_login_error)
                        err.text = result.error ?: "登录失败"
                        err.visibility = View.VISIBLE
                    }
                }
            }.start()
        }
    }

    private fun setupBaselineListeners(v: View) {
        v.findViewById<View>(R.id.btn_start_init).setOnClickListener {
            val stepsView = v.findViewById<StepProgressView>(R.id.step_progress)
            val pb = v.findViewById<ProgressBar>(R.id.progress_baseline)
            val btn = v.findViewById<View>(R.id.btn_start_init)
            // Disabled so a second start cannot be sent while this request is in flight. It is
            // re-enabled only on failure.
            btn.isEnabled = false
            v.findViewById<TextView>(R.id.tv_baseline_status).text = "部署中..."
            stepsView.visibility = View.VISIBLE
            pb.visibility = View.VISIBLE

            val client = BackendApiClient()
            Thread {
                // A missing token is sent as an empty string.
                val ok = client.startInit(tokenManager.token ?: "")
                activity?.runOnUiThread {
                    if (ok) {
                        // Polling begins only after the start request reports success.
                        startPolling(v, stepsView, pb)
                    } else {
                        val err = v.findViewById<TextView>(R.id.tv_init_error)
                        err.text = "启动初始化失败"
                        err.visibility = View.VISIBLE
                        btn.isEnabled = true
                    }
                }
            }.start()
        }
    }

    /**
     * The first poll is posted at once. Each later one is scheduled only after the previous
     * response arrives, so one chain never has two status requests outstanding.
     */
    private fun startPolling(v: View, stepsView: StepProgressView, pb: ProgressBar) {
        stepsView.isRunning = true
        // The handler runs this on the main thread. Each tick moves the network call to a new
        // thread and returns to the UI with runOnUiThread. When no activity is attached or this
        // view is no longer shown, the result is dropped and no further poll is scheduled.
        val runnable = object : Runnable {
            override fun run() {
                val client = BackendApiClient()
                Thread {
                    val status = client.getInitStatus(tokenManager.token ?: "")
                    activity?.runOnUiThread {
                        // Compares by reference, so a view recreated by onCreateView also stops
                        // the chain started for the old one.
                        if (view !== v) return@runOnUiThread
                        // The bar shows the raw server progress, whatever the status.
                        pb.progress = status.progress
                        // Map progress percentage onto the six deployment steps
                        stepsView.setStep(
                            when {
                                // Integer division maps progress onto steps: 0–16 gives 0 and 34
                                // gives 2. Status "done" or progress 100, which ends polling below,
                                // shows 6. Any other status shows step 0.
                                status.status == "done" || status.progress >= 100 -> 6
                                // Example: progress 50 gives step 2 and 99 gives step 5, so step 6
                                // appears only through the done branch above.
                                status.status == "running" -> status.progress / 17
                                else -> 0
                            }
                        )
                        // Either condition ends polling, so progress reaching 100 finishes even
                        // while the status still reads "running". A failed or unreadable status
                        // ends it with an error; every other result schedules another poll.
                        if (status.status == "done" || status.progress >= 100) {
                            // Persisted so the next updateUI shows the running state. The baseline
                            // card itself stays visible until updateUI runs again, for example on
                            // resume.
                            tokenManager.isInitialized = true
                            v.findViewById<TextView>(R.id.tv_baseline_status).text = "初始化完成"
                            pb.visibility = View.GONE
                            v.findViewById<View>(R.id.btn_start_init).visibility = View.GONE
                            stepsView.isRunning = false
                        } else if (status.status == "failed" || status.status == "error") {
                            val err = v.findViewById<TextView>(R.id.tv_init_error)
                            err.text = "初始化失败"
                            err.visibility = View.VISIBLE
                            // Re-enabling lets the user start again through the listener already
                            // attached to this button.
                            v.findViewById<View>(R.id.btn_start_init).isEnabled = true
                            stepsView.isRunning = false
                        } else {
                            // Re-posts the same runnable. The 3000 ms delay counts from when this
                            // response was handled.
                            pollHandler.postDelayed(this, 3000)
                        }
                    }
                }.start()
            }
        }
        // post rather than postDelayed, so the first status check starts at once.
        pollHandler.post(runnable)
    }

    private fun setupLogoutListener(v: View) {
        v.findViewById<View>(R.id.btn_logout).setOnClickListener {
            // The logout result is not checked. Local state is cleared on the UI thread whatever
            // the server replied, but only if an activity is still attached.
            Thread {
                val client = BackendApiClient()
                client.logout(tokenManager.token ?: "")
                activity?.runOnUiThread {
                    tokenManager.clear()
                    // Redraws from the cleared TokenManager state.
                    updateUI(v)
                }
            }.start()
        }
    }
}
