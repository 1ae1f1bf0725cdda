package com.zenribex

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenribex.ui.screens.NsSaveAction
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowLooper
import stubs.AndroidKeyStoreStandIn
import stubs.BackendStandIn
import stubs.NightscoutStandIn

/** Starts the stand-ins once per run and gives each test a fresh TokenManager pointing at them. */
object StandIns {
    val backend: BackendStandIn by lazy { BackendStandIn().apply { start() } }
    val nightscout: NightscoutStandIn by lazy { NightscoutStandIn("ns-secret-123").apply { start() } }
    private var seq = 0

    /** Generous: the first requests in a run load and instrument many classes. */
    const val WAIT = 20_000L

    fun tokenManager(context: Context): TokenManager {
        AndroidKeyStoreStandIn.install()
        TokenManager.instance = null
        return TokenManager.getInstance(context).also { it.apiUrl = backend.url }
    }

    fun uniqueName(prefix: String) = "$prefix${System.nanoTime()}-${seq++}"

    /** Registers an account through the backend's auth API and stores the session, as login does. */
    fun registerAndStore(tm: TokenManager, name: String = uniqueName("user")): String {
        val body = JSONObject().put("username", name).put("password", "pw-$name").toString()
        val req = Request.Builder().url(backend.url + "/api/v1/auth/register")
            .post(body.toRequestBody("application/json".toMediaType())).build()
        val data = OkHttpClient().newCall(req).execute().use { JSONObject(it.body!!.string()).getJSONObject("data") }
        tm.token = data.getString("access_token")
        tm.refreshToken = data.getString("refresh_token")
        tm.uid = data.getString("user_id")
        tm.nickname = name
        return tm.uid!!
    }

    /** Saves the logged-in user's Nightscout site through the Deploy screen's save action. */
    fun saveNightscout(context: Context, url: String, secret: String) {
        val ok = mutableStateOf(false)
        NsSaveAction(TokenManager.getInstance(context), context, mutableStateOf(url), mutableStateOf(secret),
            mutableStateOf(""), ok, mutableStateOf(false)).invoke()
        await { ok.value }
    }

    /** Posts readings (mmol/L at the given epoch milliseconds) to the Nightscout stand-in. */
    fun postReadings(vararg readings: Pair<Long, Double>, ns: NightscoutStandIn = nightscout) {
        val arr = JSONArray()
        readings.forEach { (t, mmol) ->
            arr.put(JSONObject().put("type", "sgv").put("sgv", Math.round(mmol * 18)).put("date", t).put("direction", "Flat"))
        }
        postToNightscout("entries", arr, ns)
    }

    fun postToNightscout(collection: String, records: JSONArray, ns: NightscoutStandIn) {
        val req = Request.Builder().url(ns.url + "/api/v1/" + collection)
            .header("api-secret", NightscoutStandIn.sha1("ns-secret-123"))
            .post(records.toString().toRequestBody("application/json".toMediaType())).build()
        OkHttpClient().newCall(req).execute().close()
    }

    /** Opens the app as a user does: BottomNavActivity, optionally with a notification's intent. */
    fun openApp(intent: Intent? = null): ActivityScenario<BottomNavActivity> = ActivityScenario.launch(
        intent ?: Intent(ApplicationProvider.getApplicationContext(), BottomNavActivity::class.java))

    /** Lets a test host a screen in a plain ComponentActivity, which the manifest doesn't list. */
    fun allowHostActivity() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        Shadows.shadowOf(context.packageManager)
            .addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
    }

    /** Idles the main looper until the condition holds (background work posts back to it). */
    fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + WAIT
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20); ShadowLooper.idleMainLooper()
        }
    }

    /** Waits until some node's text contains [text]. */
    fun ComposeTestRule.waitForText(text: String) = waitUntil(WAIT) {
        ShadowLooper.idleMainLooper(); onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun <T : View> viewsOf(root: View, type: Class<T>): List<T> = buildList {
        if (type.isInstance(root)) add(type.cast(root))
        if (root is ViewGroup) for (i in 0 until root.childCount) addAll(viewsOf(root.getChildAt(i), type))
    }
}
