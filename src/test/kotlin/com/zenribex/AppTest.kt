package com.zenribex

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Rule

/** A test that opens the app (or a screen host) and drives it through Compose; closed after each test. */
abstract class AppTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    protected val context: Context = ApplicationProvider.getApplicationContext()
    protected var app: ActivityScenario<BottomNavActivity>? = null

    @After
    fun closeApp() { app?.close() }
}
