/*
 * Checks how ConfigActivity loads and saves settings under Robolectric by opening the activity,
 * changing its views and reading the shared preferences files it writes. Values saved before
 * launch are loaded into the fields, switches save as they change, and buttons validate ranges
 * before writing. Some settings go to two preference files, and each test for those checks both.
 */
package com.zenribex

import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Switch
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ConfigActivityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Opens the named preferences file; Robolectric starts each test with empty files, so saved
     * values come only from the test itself.
     */
    private fun prefs(name: String) = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    @Test
    fun opensByIntentWithSavedValues() {
        // ic is stored before the activity is built so onCreate finds it; isf is left unset, so
        // its field shows 2.5.
        prefs("guardian_activation").edit().putString("ic", "12").apply()
        val activity = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        assertEquals("12", activity.findViewById<EditText>(R.id.etIc).text.toString())
        assertEquals("2.5", activity.findViewById<EditText>(R.id.etIsf).text.toString())
    }

    @Test
    fun nightModeIsSavedAndAlertChannelsExistWithoutActivating() {
        val activity = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        // Setting isChecked fires the switch's listener, which saves night_mode without any save
        // button.
        activity.findViewById<Switch>(R.id.swConfigNightMode).isChecked = true
        assertTrue(prefs("guardian_prefs").getBoolean("night_mode", false))
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        // The urgent alert channel exists after just opening the screen, with no activation step.
        assertTrue(nm.getNotificationChannel("alert_urgent") != null)
    }

    @Test
    fun icOutOfRangeShowsErrorAndSavesNothing() {
        val activity = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        val etIc = activity.findViewById<EditText>(R.id.etIc)
        // 3 is below the IC minimum of 5, so activation stops at validation and sets the field
        // error.
        etIc.setText("3")
        activity.findViewById<Button>(R.id.btnActivate).performClick()
        assertEquals("IC范围: 5-30 g/U", etIc.error.toString())
        assertFalse(prefs("guardian_activation").contains("ic"))
    }

    @Test
    fun aiSettingsAreWrittenToBothFiles() {
        val activity = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etMaxPerMeal).setText("12")
        // Checking the observe option in the group is saved as the string observe.
        activity.findViewById<RadioGroup>(R.id.rgAiMode).check(R.id.rbAiObserve)
        activity.findViewById<Switch>(R.id.swFakeCarbs).isChecked = false
        activity.findViewById<Button>(R.id.btnSaveAiSettings).performClick()
        for (name in listOf("guardian_activation", "guardian_ai_settings")) {
            assertEquals("12", prefs(name).getString("max_per_meal", null))
            assertEquals("observe", prefs(name).getString("ai_mode", null))
            assertFalse(prefs(name).getBoolean("fake_carbs_enabled", true))
        }
        // Out of range: nothing changes.
        activity.findViewById<EditText>(R.id.etPerInject).setText("0")
        // With per-injection at 0 and max per meal at 20 the save is refused as a whole, so the
        // stored value stays 12.
        activity.findViewById<EditText>(R.id.etMaxPerMeal).setText("20")
        activity.findViewById<Button>(R.id.btnSaveAiSettings).performClick()
        assertEquals("12", prefs("guardian_ai_settings").getString("max_per_meal", null))
    }

    @Test
    fun soundChoiceAndMuteAreSaved() {
        val activity = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        activity.findViewById<RadioGroup>(R.id.rgAlertSound).check(R.id.rbSoundUrgent)
        activity.findViewById<Switch>(R.id.swAlertMute).isChecked = true
        activity.findViewById<Button>(R.id.btnSaveSound).performClick()
        // The idle runs any work the save posted to the main looper before the files are read.
        ShadowLooper.idleMainLooper()
        for (name in listOf("guardian_activation", "guardian_prediction")) {
            assertEquals("urgent", prefs(name).getString("alert_sound", null))
            assertTrue(prefs(name).getBoolean("alert_muted", false))
        }
        // A new activity reads the saved sound back and selects the matching radio button.
        val reopened = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        assertEquals(R.id.rbSoundUrgent, reopened.findViewById<RadioGroup>(R.id.rgAlertSound).checkedRadioButtonId)
    }
}
