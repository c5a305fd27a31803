/*
 * A process-wide singleton that delivers each posted event synchronously, in registration order,
 * to every registered listener.
 */
package com.braletor.engine_common.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each posted event, on the poster's thread, to every registered listener.
 */
public class EventBus {

    public interface OnEventListener {
        void onEvent(int eventId, Object o);
    }

    private static final EventBus INSTANCE = new EventBus();

    /**
     * Copy-on-write, so listeners may register or unregister during postEvent; the loop keeps
     * going over the list as it was when posting began.
     */
    private final List<OnEventListener> mListeners = new CopyOnWriteArrayList<>();

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public void register(OnEventListener listener) {
        // A listener already present, by equals, is not added twice, so it gets each event only
        // once.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregister(OnEventListener listener) {
        mListeners.remove(listener);
    }

    public void postEvent(int eventId, Object o) {
        for (OnEventListener listener : mListeners) {
            // An exception from a listener stops delivery to the later ones and reaches the
            // poster.
            listener.onEvent(eventId, o);
        }
    }
}
