// Stand-in for the IntelliJ Platform's message bus: a publisher delivers each call to every subscriber of its topic.
package com.intellij.util.messages

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/**
 * There is no broadcast direction here, so a publisher reaches only its own bus, while the
 * IntelliJ Platform by default also delivers application-bus messages to the project buses.
 */
class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>)

class MessageBus {
    private class Subscription(val topic: Topic<*>, val handler: Any, val connection: MessageBusConnection)

    private val subscriptions = CopyOnWriteArrayList<Subscription>()

    fun connect(): MessageBusConnection = MessageBusConnection(this)

    fun <L : Any> syncPublisher(topic: Topic<L>): L =
        topic.listenerClass.cast(Proxy.newProxyInstance(
            topic.listenerClass.classLoader,
            arrayOf(topic.listenerClass),
        ) { _, method, args ->
            for (subscription in subscriptions) {
                if (subscription.topic !== topic) continue
                try {
                    method.invoke(subscription.handler, *(args ?: emptyArray()))
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }
            }
            null
        })

    internal fun add(topic: Topic<*>, handler: Any, connection: MessageBusConnection) {
        subscriptions += Subscription(topic, handler, connection)
    }

    internal fun remove(connection: MessageBusConnection) {
        subscriptions.removeIf { it.connection === connection }
    }
}

class MessageBusConnection internal constructor(private val bus: MessageBus) {
    fun <L : Any> subscribe(topic: Topic<L>, handler: L) = bus.add(topic, handler, this)

    fun disconnect() = bus.remove(this)
}
