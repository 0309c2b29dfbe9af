/*
 * Receives mesh events as an EventHandler, lets a subclass block them through skipEvent(), sends
 * each one by runtime type to one of four abstract hooks, and then passes it to listeners. There
 * are two kinds of listener: those bound to one event type, kept in a private EventBus, and those
 * in allTypeListeners, which get every event. dispatchEvent serves both kinds, the typed bus
 * first. removeEventListener without a type and removeEventListeners clear listeners from both
 * stores.
 */
package com.evbenia.meshenginelib.core

import com.evbenia.meshenginelib.TagObject
import com.evbenia.meshenginelib.log.LogHelper
import com.telink.ble.mesh.foundation.Event
import com.telink.ble.mesh.foundation.EventBus
import com.telink.ble.mesh.foundation.EventHandler
import com.telink.ble.mesh.foundation.EventListener
import com.telink.ble.mesh.foundation.event.MeshEvent
import com.telink.ble.mesh.foundation.event.NetworkInfoUpdateEvent
import com.telink.ble.mesh.foundation.event.OnlineStatusEvent
import com.telink.ble.mesh.foundation.event.StatusNotificationEvent

abstract class BaseMeshCore:TagObject(),EventHandler {
    private val eventBus: EventBus<String> = EventBus<String>()
    /**
     * Listeners here get every event, whatever its type, after the typed bus has had it.
     */
    private val allTypeListeners = mutableListOf<EventListener<String>>()
    override fun onEventHandle(event: Event<String>) {
        LogHelper.v(TAG, "onMainEvent " + event.type)
        // When skipEvent() returns true, the event reaches neither the hooks nor any listener.
        if (skipEvent()) {
            LogHelper.w(TAG, "skip event " + event.type + " for custom")
            return
        }
        // Only the first matching branch runs, and an event of none of these types goes straight
        // to dispatch.
        when (event) {
            is NetworkInfoUpdateEvent -> onNetworkInfoUpdate(event)
            is StatusNotificationEvent -> onStatusNotificationEvent(event)
            is OnlineStatusEvent -> onOnlineStatusEvent(event)
            is MeshEvent -> onMeshEvent(event)
        }
        // Hooks run before listeners, so a listener sees any state the subclass changed for this
        // event.
        dispatchEvent(event)
    }

    abstract fun onMeshEvent(event: MeshEvent)
    abstract fun onOnlineStatusEvent(event: OnlineStatusEvent)
    abstract fun onStatusNotificationEvent(event: StatusNotificationEvent)
    abstract fun onNetworkInfoUpdate(event: NetworkInfoUpdateEvent)
    /**
     * Subclasses override this to drop all incoming events while it returns true.
     */
    open fun skipEvent(): Boolean {
        return false
    }


    /**
     * Listeners added here receive events of every type.
     */
    fun addEventListener(eventListener: EventListener<String>) {
        // Adding the same listener twice has no effect, so it is called once per event from this
        // list.
        if (!allTypeListeners.contains(eventListener)) allTypeListeners.add(eventListener)
    }



    fun removeEventListener(eventListener: EventListener<String>) {
        // Removes the listener from the all-type list and also from every type it was bound to on
        // the bus.
        allTypeListeners.remove(eventListener)
        eventBus.removeEventListener(eventListener)
    }

    fun addEventListener(eventType: String, eventListener: EventListener<String>) {
        eventBus.addEventListener(eventType, eventListener)
    }

    fun removeEventListener(eventType: String, eventListener: EventListener<String>) {
        eventBus.removeEventListener(eventType, eventListener)
    }

    fun removeEventListeners() {
        allTypeListeners.clear()
        eventBus.removeEventListeners()
    }

    fun releaseEventListener() {
        removeEventListeners()
    }


    fun dispatchEvent(event: Event<String>) {
        eventBus.dispatchEvent(event)
        // Loops over a copy, so a listener may add or remove listeners while it is being called
        // without breaking the loop; such changes apply from the next event.
        allTypeListeners.toList().forEach { it.performed(event) }
    }


}
