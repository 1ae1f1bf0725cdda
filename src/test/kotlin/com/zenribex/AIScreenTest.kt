package com.zenribex

import com.zenribex.StandIns.waitForText
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenribex.ui.screens.AIScreen
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper.idleMainLooper as idle

@RunWith(RobolectricTestRunner::class)
class AIScreenTest {
    val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(StandIns.hostActivity()).around(rule)

    private val backend = StandIns.backend

    @Test
    fun tabsSwitchPagesAndTheEngineFilterNarrowsTheLog() {
        val uid = StandIns.registerAndStore(StandIns.tokenManager(rule.activity))
        backend.addDecision(uid, "rules", "TEMP_TARGET 8.0", "运动前")
        backend.addDecision(uid, "ai", "BOLUS 1.2", "餐后上升")
        rule.activity.setContent { AIScreen() }
        rule.waitForText("BOLUS 1.2")
        rule.onNodeWithText("TEMP_TARGET 8.0").assertExists()

        rule.onNodeWithText("全部").performClick()
        rule.onNodeWithText("rules").performClick()
        rule.onNodeWithText("TEMP_TARGET 8.0").assertExists()
        rule.onNodeWithText("BOLUS 1.2").assertDoesNotExist()

        rule.onNodeWithText("统计").performClick()
        rule.waitForText("决策统计")
        rule.onNodeWithText("pending: 2").assertExists()
    }

    @Test
    fun aFailingSectionShowsItsErrorCard() {
        val tm = StandIns.tokenManager(rule.activity)
        val uid = StandIns.registerAndStore(tm)
        backend.revokeSessions(uid, refreshToo = true)
        rule.activity.setContent { AIScreen() }
        rule.waitForText("该板块数据异常，已跳过渲染：登录已失效")
    }
}
