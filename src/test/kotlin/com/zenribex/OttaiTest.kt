package com.zenribex

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.OttaiStandIn

@RunWith(RobolectricTestRunner::class)
class OttaiTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val client by lazy { vendor; OttaiClient() }
    /**
     * A getter, so each read fetches the preferences again after the client has written them.
     */
    private val prefs get() = context.getSharedPreferences("guardian_otai", Context.MODE_PRIVATE)

    companion object {
        /** Debian's mosquitto on a free loopback port. */
        private val brokerPort: Int by lazy { ServerSocket(0).use { it.localPort }.also(::startBroker) }

        private fun startBroker(port: Int) {
            // A listener on loopback only, with anonymous clients allowed because the tests
            // connect without credentials.
            val conf = File.createTempFile("mosquitto", ".conf").apply { writeText("listener $port 127.0.0.1\nallow_anonymous true\n") }
            broker = ProcessBuilder("mosquitto", "-c", conf.path).redirectErrorStream(true).start()
            // Polls for up to about 5 seconds, 100 tries 50 ms apart, and returns on the first
            // connect that succeeds; otherwise it fails with an error.
            repeat(100) { if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return; Thread.sleep(50) }
            error("mosquitto did not start")
        }
        // Kept so that stopBroker and the restart test can end the process.
        private var broker: Process? = null
        /** The vendor stand-in, with OttaiClient's server setting pointing at it. */
        private val vendor by lazy {
            OttaiStandIn(brokerPort).apply { start(); System.setProperty("ottai.api_base", "$url/cgm/app/server") }
        }

        @AfterClass @JvmStatic
        fun stopBroker() { broker?.destroy() }
    }

    private fun login(phone: String = "1380000${(1000..9999).random()}"): String {
        val requestId = client.sendSmsCode(context, phone)
        client.loginWithSms(context, phone, vendor.lastCode(phone)!!, requestId)
        return phone
    }

    @Test
    fun smsCodeThenLoginStoresTheTokenAndPhone() {
        val requestId = client.sendSmsCode(context, "13900001111")
        // A wrong code fails, and the exception carries the message 验证码错误.
        val wrong = runCatching { client.loginWithSms(context, "13900001111", "0000", requestId) }
        assertEquals("验证码错误", wrong.exceptionOrNull()?.message)
        // The same requestId still works with the issued code, and the returned token is what
        // KEY_TOKEN holds.
        val token = client.loginWithSms(context, "13900001111", vendor.lastCode("13900001111")!!, requestId)
        assertEquals(token, prefs.getString(OttaiClient.KEY_TOKEN, null))
        assertEquals("13900001111", client.getPhone(context))
        assertTrue(client.isLoggedIn(context))
    }

    @Test
    fun friendsAreMappedAsWritten() {
        val phone = login()
        // displayName takes remark when it is non-empty, else userName, else phone. fromUserId 7,
        // written as an Int, reads back as 7L.
        vendor.friends[phone] = mutableListOf(
            mapOf("remark" to "妈妈", "userName" to "li", "phone" to "111", "fromUserId" to 7, "inviteId" to "I1"),
            mapOf("remark" to "", "userName" to "wang", "phone" to "222"),
            mapOf("remark" to "", "userName" to "", "phone" to "333"))
        assertEquals(listOf("妈妈", "wang", "333"), client.getFriendsList(context).map { it.displayName })
        assertEquals(7L, client.getFriendsList(context)[0].fromUserId)
    }

    @Test
    fun glucoseDownloadMovesTheCursorThrowsWhenEmptyAndDropsTheTokenOn401() {
        val phone = login()
        val now = System.currentTimeMillis()
        // it runs 1..5, giving values 6.0 to 10.0 at 5 down to 1 minutes ago, so 10.0 is the
        // newest.
        vendor.readings[phone] = (1..5).map { mapOf("glucose" to 5.0 + it, "time" to now - 60_000L * (6 - it), "glucoseStatus" to 1) }.toMutableList()
        val entries = client.getRecentEntries(context, count = 3)
        // count 3 returns the newest three, newest first.
        assertEquals(listOf(10.0, 9.0, 8.0), entries.map { it.mmol })
        // sgv is in mg/dL: 10.0 mmol/L × 18 = 180.
        assertEquals(180.0, entries[0].sgv, 0.001)
        // glucoseStatus 1 is read as FortyFiveUp.
        assertEquals("FortyFiveUp", entries[0].direction)
        // The cursor is set to the newest time plus 1 ms, so the next download starts after it.
        assertEquals(now - 60_000L + 1, prefs.getLong("last_sync_start", 0))

        // With nothing newer than the cursor, the download throws IOException instead of returning
        // an empty list.
        assertTrue(runCatching { client.getRecentEntries(context) }.exceptionOrNull() is IOException)
        vendor.expire(phone)
        assertEquals("登录已过期，请重新登录", runCatching { client.getRecentEntries(context) }.exceptionOrNull()?.message)
        assertFalse(client.isLoggedIn(context))
    }

    @Test
    fun mqttConfigFillsDefaultsAndTheClientBuffersEarlyMessages() {
        val phone = login()
        val config = client.getMqttConfig(context)
        assertEquals(brokerPort, config.volcanoPort)
        assertEquals(1, config.volcanoQos)
        assertEquals("", config.accessKeySecret)

        val mqtt = OttaiMqttClient()
        mqtt.connect(config)
        assertTrue(mqtt.isConnected())
        // A separate publisher sends one message before any callback is set; the sleep gives it
        // time to arrive.
        MqttClient("tcp://127.0.0.1:$brokerPort", "test-pub", MemoryPersistence()).apply {
            connect(); publish(config.topic, MqttMessage("""{"glucose":6.1}""".toByteArray()).apply { qos = 1 }); disconnect()
        }
        Thread.sleep(500)
        val got = mutableListOf<String>()
        // Setting the callback hands over the buffered message at once, as the assert right after
        // it shows.
        mqtt.setMessageCallback { got += it }
        assertEquals(listOf("""{"glucose":6.1}"""), got)
        mqtt.disconnect()
        assertFalse(mqtt.isConnected())
        assertTrue(phone.isNotEmpty())
    }

    @Test
    fun afterTheBrokerRestartsTheClientReconnectsAndGetsMessagesAgain() {
        login()
        val config = client.getMqttConfig(context)
        val mqtt = OttaiMqttClient()
        // A thread-safe list, because the callback runs on the MQTT client's thread while this
        // thread reads it.
        val got = java.util.concurrent.CopyOnWriteArrayList<String>()
        mqtt.setMessageCallback { got += it }
        mqtt.connect(config)
        // waitFor makes sure the old process is gone before a new one binds the same port the
        // config names.
        broker!!.destroy(); broker!!.waitFor()
        startBroker(brokerPort)
        val publisher = MqttClient("tcp://127.0.0.1:$brokerPort", "test-pub2", MemoryPersistence()).apply { connect() }
        val deadline = System.currentTimeMillis() + 20_000
        // Keeps publishing every 300 ms for up to 20 seconds, because the client reconnects on its
        // own schedule.
        while (got.isEmpty() && System.currentTimeMillis() < deadline) {
            publisher.publish(config.topic, MqttMessage("6.2".toByteArray()).apply { qos = 1 }); Thread.sleep(300)
        }
        publisher.disconnect()
        assertEquals("6.2", got.firstOrNull())
        assertTrue(mqtt.isConnected())
        mqtt.disconnect()
    }

    @Test
    fun logoutClearsTheDeviceIdAndCursorAndDataSourceFallsBack() {
        login()
        // A cursor is set so the test shows that logout removes it along with everything else in
        // guardian_otai.
        prefs.edit().putLong("last_sync_start", 42L).apply()
        client.logout(context)
        assertTrue(prefs.all.isEmpty())

        // An unknown stored source name falls back to NS_RELAY, and a valid one set through
        // setSelected reads back.
        context.getSharedPreferences("guardian_datasource", Context.MODE_PRIVATE).edit().putString("selected_source", "gone").apply()
        assertEquals(DataSource.NS_RELAY, DataSource.getSelected(context))
        DataSource.setSelected(context, DataSource.OTAI)
        assertEquals(DataSource.OTAI, DataSource.getSelected(context))
    }
}
