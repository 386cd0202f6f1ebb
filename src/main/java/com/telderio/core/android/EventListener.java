package com.telderio.core.android;

/**
 * Callback for events pushed from the native core. The payload arrives as a JSON string.
 */
public interface EventListener {
    void onEvent(String eventType, String dataJSON);
}
