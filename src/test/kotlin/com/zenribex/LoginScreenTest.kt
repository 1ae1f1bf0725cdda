package com.zenribex

import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.zenribex.ui.V3Button
import com.zenribex.ui.screens.LoginScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper.idleMainLooper as idle

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(StandIns.hostActivity()).around(rule)

    private var loggedIn = false

    private fun submit(user: String, password: String, button: Int) {
        rule.runOnUiThread {
            val root = rule.activity.window.decorView
            val edits = StandIns.viewsOf(root, EditText::class.java)
            edits[0].setText(user)
            edits[1].setText(password)
            StandIns.viewsOf(root, V3Button::class.java)[button].performClick()
        }
    }

    @Test
    fun registerThenLoginStoresTheSession() {
        val tm = StandIns.tokenManager(rule.activity)
        rule.activity.setContent { LoginScreen(onLoginSuccess = { loggedIn = true }) }
        val name = StandIns.uniqueName("alice")
        submit(name, "secret", 1)
        rule.waitUntil(StandIns.WAIT) { idle(); loggedIn }
        val firstToken = tm.token
        assertTrue(!firstToken.isNullOrEmpty() && !tm.refreshToken.isNullOrEmpty())
        assertTrue(tm.tokenExpiresAt > System.currentTimeMillis())
        assertEquals(name, tm.nickname)

        tm.clear()
        tm.apiUrl = StandIns.backend.url
        loggedIn = false
        submit(name, "secret", 0)
        rule.waitUntil(StandIns.WAIT) { idle(); loggedIn }
        assertTrue(tm.isLoggedIn && tm.token != firstToken)
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        val tm = StandIns.tokenManager(rule.activity)
        val name = StandIns.registerAndStore(tm).let { tm.nickname!! }
        tm.clear()
        tm.apiUrl = StandIns.backend.url
        rule.activity.setContent { LoginScreen(onLoginSuccess = { loggedIn = true }) }
        submit(name, "wrong", 0)
        rule.waitUntil(StandIns.WAIT) { rule.onAllNodesWithText("账号或密码错误").fetchSemanticsNodes().isNotEmpty() }
        assertFalse(loggedIn || tm.isLoggedIn)
        submit("", "", 0)
        rule.onNodeWithText("请输入账号和密码").assertExists()
    }
}
