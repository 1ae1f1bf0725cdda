package com.zenribex

import android.content.Context
import android.widget.EditText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenribex.StandIns.waitForText
import com.zenribex.ui.V3Button
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import stubs.JsonHttpServer
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest : AppTest() {
    /** Opens the app logged out and submits the login form (button 0) or registers (button 1). */
    private fun submit(user: String, password: String, button: Int) {
        // Opens the app only if none is open, and waits for the logged-out text, so later submits
        // in the same test reuse the screen.
        if (app == null) app = StandIns.openApp().also { rule.waitForText("登录后开始使用") }
        app!!.onActivity { a ->
            val edits = StandIns.viewsOf(a.window.decorView, EditText::class.java)
            // Relies on the account field coming before the password field.
            edits[0].setText(user)
            edits[1].setText(password)
            StandIns.viewsOf(a.window.decorView, V3Button::class.java)[button].performClick()
        }
    }

    @Test
    fun registerThenLoginStoresTheSession() {
        val tm = StandIns.tokenManager(context)
        val name = StandIns.uniqueName("alice")
        submit(name, "secret", 1)
        rule.waitForText("实时血糖")
        val firstToken = tm.token
        // Registration alone stores a token, a refresh token, an expiry in the future and the
        // nickname.
        assertTrue(!firstToken.isNullOrEmpty() && !tm.refreshToken.isNullOrEmpty())
        assertTrue(tm.tokenExpiresAt > System.currentTimeMillis())
        assertEquals(name, tm.nickname)

        app!!.close(); app = null
        tm.clear()
        tm.apiUrl = StandIns.backend.url
        submit(name, "secret", 0)
        rule.waitForText("实时血糖")
        // Logging in yields a token different from the one registration gave.
        assertTrue(tm.isLoggedIn && tm.token != firstToken)
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        val tm = StandIns.tokenManager(context)
        val name = StandIns.registerAndStore(tm).let { tm.nickname!! }
        tm.clear()
        tm.apiUrl = StandIns.backend.url
        submit(name, "wrong", 0)
        rule.waitForText("账号或密码错误")
        assertFalse(tm.isLoggedIn)
        // Empty fields give 请输入账号和密码, which is asserted at once rather than waited for.
        submit("", "", 0)
        rule.onNodeWithText("请输入账号和密码").assertExists()

        // A refusal whose detail object has no message shows the fallback text.
        val server = object : JsonHttpServer() {
            // Answers every request with 400 and a detail object holding only a code, so the
            // screen falls back to 登录失败.
            override fun handle(call: Call) = Reply(400, mapOf("detail" to mapOf("code" to "LOCKED")))
        }.start()
        tm.apiUrl = server.url
        submit(name, "secret", 0)
        rule.waitForText("登录失败")
        server.stop()
    }
}
