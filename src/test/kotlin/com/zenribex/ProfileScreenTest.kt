/*
 * Robolectric tests of the Profile tab. openProfile registers a user, opens the app and switches
 * to the tab. Each test then drives one section (crash log, mode switch, guest Nightscout, user
 * binding, logout or the floating bubble) and checks toasts, stored settings or backend results.
 * The last test hosts ProfileScreen alone in a ComponentActivity to exercise its login card
 * without the rest of the app.
 */
package com.zenribex

import com.zenribex.StandIns.waitForText
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenribex.ui.screens.ProfileScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowLooper.idleMainLooper as idle

@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest : AppTest() {
    private val backend = StandIns.backend

    /** Logged in, on the Profile tab. */
    private fun openProfile(): TokenManager {
        // Waits for the home text, then for a profile entry, so the tab switch has finished before
        // the test acts. The returned TokenManager holds the new session.
        val tm = StandIns.tokenManager(context)
        StandIns.registerAndStore(tm)
        app = StandIns.openApp()
        rule.waitForText("实时血糖")
        rule.onNodeWithText("我的").performClick()
        rule.waitForText("查看崩溃日志")
        return tm
    }

    /**
     * Matches an editable node whose text, either its label or its typed value, equals the given
     * string, and scrolls it into view.
     */
    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction()).performScrollTo()

    @Test
    fun theCrashLogWrittenByTheHandlerIsShownAndCopied() {
        openProfile()
        // Feeds an exception straight to the default handler the app installed, as if it came from
        // a thread named worker.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread("worker"), IllegalStateException("boom-42"))
        rule.onNodeWithText("查看崩溃日志").performScrollTo().performClick()
        rule.waitForText("boom-42")
        rule.onNodeWithText("复制").performClick()
        assertEquals("已复制崩溃日志", ShadowToast.getTextOfLatestToast())
        val clip = context.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // The copied log holds the message and the thread line.
        assertTrue(clip.contains("boom-42") && clip.contains("线程: worker"))
    }

    @Test
    fun switchingToGuestModeAsksFirstAndStoresTheMode() {
        openProfile()
        // Choosing guest mode first opens a confirmation; the mode stays MODE_AI until it is
        // accepted.
        rule.onNodeWithText("游客模式").performScrollTo().performClick()
        rule.onNodeWithText("切换模式").assertExists()
        assertEquals(ModeManager.MODE_AI, ModeManager.getMode(context))
        rule.onNodeWithText("确定").performClick()
        assertEquals(ModeManager.MODE_GUEST, ModeManager.getMode(context))
    }

    @Test
    fun aGuestAddressIsStoredAndABlankOneRefused() {
        openProfile()
        // Saving with the fields empty is refused with 请输入NS地址.
        rule.onNodeWithText("保存游客NS").performScrollTo().performClick()
        rule.waitForText("请输入NS地址")
        // The trailing space is trimmed before the address is stored, as the check below shows.
        field("游客NS地址").performTextInput("http://127.0.0.1:1/ns ")
        field("游客NS密钥").performTextInput("s3cret")
        rule.onNodeWithText("保存游客NS").performScrollTo().performClick()
        rule.waitForText("✅ 游客NS地址已保存")
        assertEquals("http://127.0.0.1:1/ns", ModeManager.getGuestNsUrl(context))
        assertEquals("s3cret", ModeManager.getGuestNsSecret(context))
    }

    @Test
    fun bindingAnUnknownUserIsRefusedAndAKnownOneSucceeds() {
        val tm = openProfile()
        field("监控用户ID").performTextInput("U-nobody")
        rule.onNodeWithText("绑定").performScrollTo().performClick()
        // The lookup runs in the background, so each poll idles the main looper before reading the
        // latest toast.
        rule.waitUntil(StandIns.WAIT) { idle(); ShadowToast.getTextOfLatestToast() == "监控用户不存在，请检查ID" }
        // A second account; the first one's session is put back.
        val (token, uid) = tm.token to tm.uid
        val other = StandIns.registerAndStore(tm)
        tm.token = token; tm.uid = uid
        // The field now shows U-nobody, so it is found by that text and cleared.
        field("U-nobody").performTextClearance()
        field("监控用户ID").performTextInput(other)
        rule.onNodeWithText("绑定").performScrollTo().performClick()
        rule.waitForText("已绑定 $other")
    }

    @Test
    fun logoutClearsTheSessionAndReturnsToLogin() {
        val tm = openProfile()
        rule.onNodeWithText("退出登录").performScrollTo().performClick()
        rule.waitForText("登录后开始使用")
        assertFalse(tm.isLoggedIn)
    }

    @Test
    fun theBubbleSwitchAsksForTheOverlayPermissionThenTurnsOn() {
        openProfile()
        // With overlay permission denied, flipping the switch starts the system permission screen
        // instead of turning the bubble on.
        ShadowSettings.setCanDrawOverlays(false)
        rule.onNode(isToggleable()).performScrollTo().performClick()
        app!!.onActivity { assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(it).nextStartedActivity.action) }
        // Once permission is granted, the same switch turns the bubble on, stored as floating_on
        // in guardian_prediction; idle runs pending main-thread work first.
        ShadowSettings.setCanDrawOverlays(true)
        rule.onNode(isToggleable()).performScrollTo().performClick()
        idle()
        assertTrue(context.getSharedPreferences("guardian_prediction", Context.MODE_PRIVATE).getBoolean("floating_on", false))
    }

    @Test
    fun theProfileLoginCardLogsIn() {
        val tm = StandIns.tokenManager(context)
        val name = StandIns.uniqueName("card")
        StandIns.registerAndStore(tm, name)
        tm.clear(); tm.apiUrl = backend.url
        StandIns.allowHostActivity()
        // Hosts ProfileScreen alone, so the card is tested without the rest of the app.
        val s = ActivityScenario.launch(ComponentActivity::class.java)
        s.onActivity { it.setContent { ProfileScreen(onLogout = {}) } }
        field("账号").performTextInput(name)
        // The login uses pw- plus the name, the password this test relies on registerAndStore
        // having set.
        field("密码").performTextInput("pw-$name")
        rule.onNodeWithText("登录").performScrollTo().performClick()
        rule.waitForText("退出登录")
        assertTrue(tm.isLoggedIn)
        s.close()
    }
}
