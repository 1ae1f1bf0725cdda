/*
 * Draws the profile tab as one scrolling column of titled cards. Each card is bound to remembered
 * MutableState holders, which the click and input handler objects receive and share. A lifecycle
 * observer watches for the return from the overlay permission screen, and a launched effect
 * reloads the bound monitored user whenever the login or bind outcome changes. The mode and
 * crash-log dialogs sit outside the column and appear only while their state holders call for
 * them. Of the two helpers at the end, the first catches exceptions into (false, ""); the second
 * folds the client's Result into a flag and message, with 绑定失败 when the error has none.
 */
package com.zenribex.ui.screens

import android.content.Context
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.zenribex.BackendApiClient
import com.zenribex.ModeManager
import com.zenribex.TokenManager
import com.zenribex.ui.theme.GrayScale
import com.zenribex.ui.theme.greenOk
import com.zenribex.ui.theme.pageBg
import com.zenribex.ui.theme.redDanger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The Profile tab: account and login, logout, AI/guest mode, the guest Nightscout address, the
 * floating glucose bubble, binding a monitored user and the crash log.
 */
@Composable
fun ProfileScreen(onLogout: () -> Unit) {
    val context = LocalContext.current
    // remember keeps this single TokenManager lookup for the life of the composition, so it is not
    // repeated on every recomposition.
    val tokenManager = remember { TokenManager.getInstance(context) }
    // FloatingWindowManager reads floating_on from this file.
    val guardianPrefs = remember { context.getSharedPreferences("guardian_prediction", Context.MODE_PRIVATE) }
    // Seeded once from the stored token. The login action and the logout lambda are the handlers
    // given this holder, and it gates both the account card's content and the monitored-user card.
    val isLoggedIn = remember { mutableStateOf(tokenManager.isLoggedIn) }
    val loginUid = remember { mutableStateOf("") }
    val loginPwd = remember { mutableStateOf("") }
    val loginError = remember { mutableStateOf("") }
    val loggingIn = remember { mutableStateOf(false) }
    // appMode and the two guest NS fields are read from ModeManager once, at first composition; a
    // change made elsewhere is not picked up while this screen stays composed.
    val appMode = remember { mutableStateOf(ModeManager.getMode(context)) }
    // Null means no mode dialog; a mode constant here opens the confirmation dialog for that
    // target at the bottom of the screen.
    val modeConfirm = remember { mutableStateOf<String?>(null) }
    val guestNsUrl = remember { mutableStateOf(ModeManager.getGuestNsUrl(context)) }
    val guestNsSecret = remember { mutableStateOf(ModeManager.getGuestNsSecret(context)) }
    val guestNsResult = remember { mutableStateOf("") }
    // The switch starts from the stored floating_on flag, so it matches the last saved state.
    val floatingOn = remember { mutableStateOf(guardianPrefs.getBoolean("floating_on", false)) }
    // True while a turn-on is waiting for the overlay permission; the resume observer below reads
    // it.
    val floatingPending = remember { mutableStateOf(false) }
    val crashLogText = remember { mutableStateOf<String?>(null) }
    val showCrashLog = remember { mutableStateOf(false) }
    val boundUid = remember { mutableStateOf("") }
    val bindUid = remember { mutableStateOf("") }
    val bindResult = remember { mutableStateOf("") }
    val bindOk = remember { mutableStateOf(false) }
    val binding = remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    // Built anew on each recomposition but over the same remembered holders, so the instance the
    // Switch gets and the one the resume observer captured act on the same state.
    val floatingToggle = FloatingToggle(context, guardianPrefs, floatingPending, floatingOn)

    // Back from the overlay permission screen: turn the bubble on once the permission is there.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the observer is added once per owner; ObserverDisposable is
    // the result Compose disposes when the screen leaves composition or the owner changes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && floatingPending.value && Settings.canDrawOverlays(context)) {
                // Cleared before toggling, so a later resume does not switch the bubble on a
                // second time.
                floatingPending.value = false
                floatingToggle(true)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }
    // Re-runs after every login, logout or change of bindOk, so a successful bind refreshes the
    // 已绑定 line. With no token it returns at once and boundUid keeps its old value, but the card
    // that shows it is hidden when logged out.
    LaunchedEffect(isLoggedIn.value, bindOk.value) {
        val token = tokenManager.token ?: return@LaunchedEffect
        // The lookup runs on the IO dispatcher, and only the text half of the pair, the bound uid,
        // is kept.
        boundUid.value = withContext(Dispatchers.IO) { fetchBoundSuspend(token).second }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(pageBg).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        TitledCard("账号") {
            if (isLoggedIn.value) {
                // A missing nickname falls back to 用户, and a missing uid to --.
                Text(tokenManager.nickname ?: "用户", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = GrayScale.g900)
                Text("UID: ${tokenManager.uid ?: "--"}", fontSize = 12.sp, color = GrayScale.g500)
                // The token is cleared first, then the state that redraws the card, and last the
                // caller's onLogout hook.
                Button(onClick = LogoutAction { tokenManager.clear(); isLoggedIn.value = false; onLogout() }) { Text("退出登录") }
            } else {
                OutlinedTextField(loginUid.value, LoginUidSetter(loginUid), label = { Text("账号") }, singleLine = true)
                // PasswordVisualTransformation masks only what is displayed; loginPwd still holds
                // the plain text.
                OutlinedTextField(loginPwd.value, LoginPwdSetter(loginPwd), label = { Text("密码") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
                // An empty loginError means no error line at all.
                if (loginError.value.isNotEmpty()) Text(loginError.value, color = redDanger, fontSize = 12.sp)
                Button(onClick = LoginAction(loginUid, loginPwd, loginError, loggingIn, tokenManager, isLoggedIn)) {
                    // LoginButtonLabel draws the label from loggingIn.
                    with(LoginButtonLabel(loggingIn)) { Label() }
                }
            }
        }

        TitledCard("模式") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each mode has a radio and a text button, wired to separate confirm actions over
                // the same appMode and modeConfirm; which radio is selected follows appMode alone.
                RadioButton(selected = appMode.value == ModeManager.MODE_AI, onClick = ConfirmAiModeAltAction(appMode, modeConfirm))
                TextButton(onClick = ConfirmAiModeAction(appMode, modeConfirm)) { Text("AI模式") }
                RadioButton(selected = appMode.value == ModeManager.MODE_GUEST, onClick = ConfirmGuestModeAltAction(appMode, modeConfirm))
                TextButton(onClick = ConfirmGuestModeAction(appMode, modeConfirm)) { Text("游客模式") }
            }
        }

        TitledCard("游客NS地址") {
            OutlinedTextField(guestNsUrl.value, GuestNsUrlSetter(guestNsUrl), label = { Text("游客NS地址") }, singleLine = true)
            OutlinedTextField(guestNsSecret.value, GuestNsSecretSetter(guestNsSecret), label = { Text("游客NS密钥") }, singleLine = true)
            // The save action gets both fields and guestNsResult; any text it leaves there appears
            // under the button.
            Button(onClick = GuestNsSaveAction(context, guestNsUrl, guestNsResult, guestNsSecret)) { Text("保存游客NS") }
            if (guestNsResult.value.isNotEmpty()) Text(guestNsResult.value, fontSize = 12.sp, color = GrayScale.g700)
        }

        TitledCard("悬浮血糖") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("显示悬浮窗", modifier = Modifier.weight(1f), color = GrayScale.g900)
                // The switch passes the requested checked state to floatingToggle, the same object
                // the resume observer calls with true.
                Switch(checked = floatingOn.value, onCheckedChange = floatingToggle)
            }
        }

        // Shown only when logged in, which also matches the token the bound-user lookup above
        // needs.
        if (isLoggedIn.value) TitledCard("监控用户") {
            // An empty boundUid reads as 未绑定.
            Text(if (boundUid.value.isNotEmpty()) "已绑定: ${boundUid.value}" else "未绑定", fontSize = 12.sp, color = GrayScale.g500)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(bindUid.value, BindUidSetter(bindUid), label = { Text("监控用户ID") }, singleLine = true,
                    modifier = Modifier.weight(1f))
                Button(onClick = BindUserAction(tokenManager, this, bindUid, bindResult, bindOk, binding, context)) {
                    BindButtonLabel(binding).invoke(this)
                }
            }
            // bindOk picks the colour, green for success and red otherwise; it is also a key of
            // the boundUid reload above.
            if (bindResult.value.isNotEmpty()) Text(bindResult.value, fontSize = 12.sp, color = if (bindOk.value) greenOk else redDanger)
        }

        TextButton(onClick = ShowCrashLogAction(context, crashLogText, showCrashLog)) { Text("查看崩溃日志") }
    }

    // Drawn after the column so it overlays the page. Dismissing and 取消 both go through
    // ClearModeConfirm, and only the 确定 button receives the context and target.
    modeConfirm.value?.let { target ->
        AlertDialog(
            onDismissRequest = ClearModeConfirm(modeConfirm),
            title = { Text("切换模式") },
            text = { Text(if (target == ModeManager.MODE_GUEST) "切换到游客模式？游客模式只读取本机设置的NS地址。" else "切换到AI模式？") },
            confirmButton = { TextButton(onClick = ModeSwitchAction(context, target, appMode, modeConfirm)) { Text("确定") } },
            dismissButton = { TextButton(onClick = ClearModeConfirm(modeConfirm)) { Text("取消") } }
        )
    }
    // Shown while showCrashLog is true. A null crashLogText shows the 暂无崩溃日志 placeholder, and 复制
    // gets the clipboard together with the text holder.
    if (showCrashLog.value) {
        AlertDialog(
            onDismissRequest = HideCrashLog(showCrashLog),
            title = { Text("崩溃日志") },
            text = { Text(crashLogText.value ?: "暂无崩溃日志", fontSize = 11.sp) },
            confirmButton = { TextButton(onClick = CopyCrashLog(clipboard, context, crashLogText)) { Text("复制") } },
            dismissButton = { TextButton(onClick = HideCrashLog(showCrashLog)) { Text("关闭") } }
        )
    }
}


/** The monitored user bound to this account; ("", false) when none or on failure. */
internal fun fetchBound(token: String): Pair<Boolean, String> =
    try { BackendApiClient().fetchBoundV1(apiBase(), token) } catch (e: Exception) { Pair(false, "") }

/** Binds the monitored user with that id; the server's message either way. */
internal fun bindTargetUser(token: String, uid: String): Pair<Boolean, String> =
    BackendApiClient().bindTargetV1(apiBase(), token, uid).fold({ Pair(true, it) }, { Pair(false, it.message ?: "绑定失败") })

