// Stand-in for the Telink SIG-mesh SDK's EventBus: typed listeners, dispatch posted to the constructing thread's Looper.
package com.telink.ble.mesh.foundation;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EventBus<T> {
    private final Map<T, List<EventListener<T>>> listeners = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());

    public synchronized void addEventListener(T type, EventListener<T> listener) {
        List<EventListener<T>> list = listeners.get(type);
        if (list == null) listeners.put(type, list = new ArrayList<>());
        if (!list.contains(listener)) list.add(listener);
    }

    public synchronized void removeEventListener(EventListener<T> listener) {
        for (List<EventListener<T>> list : listeners.values()) list.remove(listener);
    }

    public synchronized void removeEventListener(T type, EventListener<T> listener) {
        List<EventListener<T>> list = listeners.get(type);
        if (list != null) list.remove(listener);
    }

    public synchronized void removeEventListeners() {
        listeners.clear();
    }

    public void dispatchEvent(final Event<T> event) {
        handler.post(() -> {
            List<EventListener<T>> list;
            synchronized (this) {
                List<EventListener<T>> l = listeners.get(event.getType());
                if (l == null) return;
                list = new ArrayList<>(l);
            }
            for (EventListener<T> listener : list) listener.performed(event);
        });
    }
}
