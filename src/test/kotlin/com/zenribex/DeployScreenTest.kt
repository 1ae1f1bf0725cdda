/*
 * Drives the Compose deploy screen inside the app. open registers a user and seeds that user's
 * backend record with a Nightscout address and ISF, IC and basal settings. It then launches the
 * app and taps through the tools tab to the deploy screen. Each test reads or edits the form
 * through semantics matchers and checks the screen's messages and, for saves, the backend record.
 * The rule and the app scenario come from AppTest, which closes the app after each test; the
 * manager variant is hosted in a bare ComponentActivity instead.
 */
package com.zenribex

import com.zenribex.StandIns.waitForText
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.zenribex.ui.screens.DeployScreen
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper.idleMainLooper as idle

@RunWith(RobolectricTestRunner::class)
class DeployScreenTest : AppTest() {
    private val backend = StandIns.backend

    /**
     * Returns the registered uid so tests can read the user's backend record after a save.
     */
    private fun open(): String {
        val tm = StandIns.tokenManager(context)
        val uid = StandIns.registerAndStore(tm)
        backend.users.getValue(uid).apply {
            nsUrl = "http://127.0.0.1:9/ns"
            settings += mapOf("isf" to 2.5, "ic" to 10.0, "basal" to "00:00=0.7,07:00=0.8")
        }
        app = StandIns.openApp()
        rule.waitForText("实时血糖")
        rule.onNodeWithText("工具").performClick()
        rule.waitForText("🚀 一键部署")
        rule.onNodeWithText("🚀 一键部署").performClick()
        // 0.8 is the 07:00 basal rate from the seeded settings, so its appearance shows the loaded
        // values have reached the form.
        rule.waitForText("0.8")
        // The load ends with its spinner gone, so the cards no longer move under a tap.
        rule.waitUntil(StandIns.WAIT) {
            // Each poll drains the main looper and then looks for nodes carrying progress range
            // info; none left means no spinner remains.
            idle(); rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty()
        }
        return uid
    }

    /**
     * A text field is matched by its label plus the set-text action, which plain text nodes lack,
     * then scrolled into view so actions reach it.
     */
    private fun field(label: String): SemanticsNodeInteraction =
        rule.onNode(hasText(label) and hasSetTextAction()).performScrollTo()

    @Test
    fun loadsTheAddressAndBaselineTheServerHolds() {
        open()
        field("Nightscout URL").assert(hasText("http://127.0.0.1:9/ns"))
        field("ISF").assert(hasText("2.5"))
        field("IC").assert(hasText("10.0"))
        rule.onNodeWithText("07:00").assertExists()
    }

    @Test
    fun activationIsRefusedAndSaveAndDeployStayOff() {
        open()
        // Activation is refused here, so the not-activated banner stays and both the save and the
        // deploy buttons are disabled.
        field("输入激活码").performTextInput("CODE-1234")
        rule.onNodeWithText("验证").performScrollTo().performClick()
        rule.waitForText("激活码无效或已过期")
        rule.onNodeWithText("⚠️ 尚未激活：请先获取激活码激活AI模式").assertExists()
        rule.onNodeWithText("保存参数").performScrollTo().assertIsNotEnabled()
        rule.onNode(hasText("一键部署") and androidx.compose.ui.test.hasClickAction()).performScrollTo().assertIsNotEnabled()
    }

    @Test
    fun nightscoutAddressSavesAndABlankOneIsRefused() {
        val uid = open()
        // Saving with an emptied address shows the prompt to enter one instead of sending it.
        field("Nightscout URL").performTextClearance()
        rule.onNodeWithText("保存").performScrollTo().performClick()
        rule.waitForText("请输入NS地址")
        field("Nightscout URL").performTextInput(StandIns.nightscout.url)
        field("API Secret").performTextInput("ns-secret-123")
        rule.onNodeWithText("保存").performScrollTo().performClick()
        rule.waitForText("✅ NS地址已保存")
        // Both values reach the user's backend record once the success message shows.
        assertEquals(StandIns.nightscout.url, backend.users.getValue(uid).nsUrl)
        assertEquals("ns-secret-123", backend.users.getValue(uid).nsSecret)
    }

    @Test
    fun basalRowsAddEditAndRemove() {
        open()
        rule.onNodeWithText("+ 添加分段").performScrollTo().performClick()
        // The two seeded segments plus the new one give three rows, each with a U/h label.
        assertEquals(3, rule.onAllNodesWithText("U/h").fetchSemanticsNodes().size)
        // The third time field belongs to the new row; typing 12:00 there shows it in the form.
        rule.onAllNodesWithText("时间")[2].performScrollTo().performTextInput("12:00")
        rule.onNodeWithText("12:00").assertExists()
        // Deleting the first row removes the 00:00 segment, leaving two rows.
        rule.onAllNodesWithContentDescription("删除")[0].performScrollTo().performClick()
        assertEquals(2, rule.onAllNodesWithText("U/h").fetchSemanticsNodes().size)
        rule.onNodeWithText("00:00").assertDoesNotExist()
    }

    @Test
    fun guestModeShowsTheNotActivatedBanner() {
        // Guest mode is set before open, so the screen starts with the guest banner and save
        // disabled.
        ModeManager.setMode(context, ModeManager.MODE_GUEST)
        open()
        rule.onNodeWithText("🔒 游客模式：请先获取激活码激活AI模式").assertExists()
        rule.onNodeWithText("保存参数").performScrollTo().assertIsNotEnabled()
    }

    @Test
    fun managerVariantShowsItsStatusCardsBehindTheLicenceCheck() {
        val tm = StandIns.tokenManager(context)
        val uid = StandIns.registerAndStore(tm)
        backend.users.getValue(uid).settings += mapOf("isf" to 1.5, "ic" to 8.0, "basal" to "00:00=0.6")
        // No route leads to this variant: it is hosted on its own.
        StandIns.allowHostActivity()
        // The scenario is kept in host rather than in app, so this test closes it itself at the
        // end.
        val host = ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { DeployScreen(manager = tm) } }
        rule.waitForText("基线已加载")
        rule.onNodeWithText("未激活").assertExists()
        field("1.5").assertExists()
        rule.onNodeWithText("保存基线参数").performScrollTo().assertIsNotEnabled()
        host.close()
    }
}
