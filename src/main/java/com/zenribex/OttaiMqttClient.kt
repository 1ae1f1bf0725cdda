/*
 * Connects to an MQTT broker over TCP with Paho, using an access key pair as user name and
 * password, and hands each incoming payload to a message callback as a UTF-8 string. connect first
 * tears down any earlier client, then builds a new one, installs the Paho callback, connects
 * (blocking) and subscribes to the configured topic. Success or failure is reported through the
 * connection callback instead of being thrown, so that callback should be set before connect.
 * Payloads that arrive before setMessageCallback are queued and flushed in arrival order once a
 * callback is set. isConnected() combines the local flag with Paho's own connection state.
 */
package com.zenribex

import kotlin.text.Charsets

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * OTTAI MQTT客户端
 */
class OttaiMqttClient {
    /**
     * Null until connect builds it and again after disconnect; every use goes through ?., so calls
     * made before connect do nothing.
     */
    private var mqttClient: MqttClient? = null
    private var config: OttaiClient.MqttConfig? = null
    private var messageCallback: ((message: String) -> Unit)? = null
    /**
     * Receives (true, null) after a connect or reconnect and (false, reason) after a failed
     * connect or a lost connection; a fixed text stands in when the exception has no message.
     */
    private var connectionCallback: ((connected: Boolean, error: String?) -> Unit)? = null
    private var isConnected = false
    
    // 消息缓冲区（尚未设置消息回调时暂存）
    private val pendingMessages = java.util.concurrent.ConcurrentLinkedQueue<String>()
    
    /**
     * 连接到OTTAI MQTT服务器
     */
    fun connect(config: OttaiClient.MqttConfig) {
        // Closing the previous client first keeps repeated connect calls from leaving two clients
        // running with their own callbacks.
        disconnect()
        this.config = config
        
        try {
            // 构建连接地址
            val serverUrl = "tcp://${config.volcanoUrl}:${config.volcanoPort}"
            // The millisecond suffix gives each connect a new id, e.g. clientId "dev1" at 12345 ms
            // becomes "dev1_guardian_12345"; in MQTT a second connection with an id already in use
            // makes the broker drop the first one.
            val clientId = "${config.clientId}_guardian_${System.currentTimeMillis()}"
            
            // MemoryPersistence keeps in-flight QoS state only in process memory.
            mqttClient = MqttClient(serverUrl, clientId, MemoryPersistence())
            
            // 创建连接选项
            val options = MqttConnectOptions().apply {
                // 使用AccessKey作为用户名和密码
                userName = config.accessKeyId
                password = config.accessKeySecret.toCharArray()
                
                // 连接配置
                isCleanSession = true
                // Connection timeout and keep-alive are in seconds; maxReconnectDelay is in
                // milliseconds and caps the wait between automatic reconnect attempts at 30 s.
                connectionTimeout = 10
                keepAliveInterval = 30
                isAutomaticReconnect = true
                maxReconnectDelay = 30000
            }
            
            // 设置回调
            mqttClient?.setCallback(object : MqttCallbackExtended {
                // A clean session loses its subscription, so an automatic reconnect subscribes again.
                override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                    // The first connection is handled inline in connect, which sets the flag,
                    // reports success and subscribes, so only reconnects continue here.
                    if (!reconnect) return
                    if (config.topic.isNotEmpty()) subscribeToTopic(config.topic, config.volcanoQos)
                    isConnected = true
                    connectionCallback?.invoke(true, null)
                }

                override fun connectionLost(cause: Throwable?) {
                    // Paho's automatic reconnect then keeps retrying, and success comes back
                    // through connectComplete.
                    isConnected = false
                    connectionCallback?.invoke(false, cause?.message ?: "连接断开")
                }
                
                override fun messageArrived(topic: String, message: MqttMessage?) {
                    // A null message or payload is dropped without notice.
                    message?.payload?.let { payload ->
                        val messageStr = String(payload, Charsets.UTF_8)
                        // This lock is shared with setMessageCallback, so checking the callback
                        // and queueing happen as one step and a message cannot slip into the queue
                        // after the flush has drained it.
                        synchronized(pendingMessages) {
                            val callback = messageCallback
                            if (callback != null) {
                                // Runs on Paho's callback thread while holding the lock, so a slow
                                // callback holds up later deliveries and setMessageCallback.
                                callback(messageStr)
                            } else {
                                pendingMessages.add(messageStr)
                            }
                        }
                    }
                }
                
                override fun deliveryComplete(token: IMqttDeliveryToken?) {
                    // 消息发送完成
                }
            })
            
            // 连接服务器
            mqttClient?.connect(options)
            // MqttClient.connect blocks until connected or throws, so reaching this line means the
            // connection is up.
            isConnected = true
            connectionCallback?.invoke(true, null)
            
            // 如果配置了主题，自动订阅
            if (config.topic.isNotEmpty()) {
                // An exception here goes to the catch below, which clears the flag and reports
                // (false, message) after (true, null) was already sent.
                mqttClient?.subscribe(config.topic, config.volcanoQos)
            }
            
        } catch (e: Exception) {
            isConnected = false
            connectionCallback?.invoke(false, e.message ?: "连接失败")
        }
    }
    
    /**
     * 订阅MQTT主题
     */
    fun subscribeToTopic(topic: String, qos: Int = 1) {
        // Errors are swallowed, so the reconnect path gets no signal when resubscribing fails.
        try {
            mqttClient?.subscribe(topic, qos)
        } catch (e: Exception) {
            // 订阅失败，忽略
        }
    }
    
    /**
     * 设置消息回调
     */
    fun setMessageCallback(callback: (message: String) -> Unit) {
        // Taking the queue lock means queued messages reach the new callback before any message
        // that arrives during the flush.
        synchronized(pendingMessages) {
            messageCallback = callback
            // 处理缓冲区中的消息
            while (true) {
                // poll returns null once the queue is empty, which ends the loop.
                val msg = pendingMessages.poll() ?: break
                callback(msg)
            }
        }
    }
    
    /**
     * 设置连接状态回调
     */
    fun setConnectionCallback(callback: (connected: Boolean, error: String?) -> Unit) {
        connectionCallback = callback
    }
    
    /**
     * 连接状态
     */
    fun isConnected(): Boolean {
        // Both must agree, so a dropped connection that connectionLost has not yet reported
        // already reads false.
        return isConnected && mqttClient?.isConnected == true
    }
    
    /**
     * 断开连接
     */
    fun disconnect() {
        try {
            // runCatching lets close still run when the quiesced disconnect, which waits up to
            // 1000 ms for in-flight work, throws.
            runCatching { mqttClient?.disconnect(1000) }
            mqttClient?.close()
        } catch (e: Exception) {
            // 忽略断开错误
        }
        // Cleared whatever happened above, so the next connect starts fresh and isConnected()
        // reads false.
        mqttClient = null
        isConnected = false
    }
}
