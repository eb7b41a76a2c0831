package com.elrevex.observer;

/**
 * Lets a subject hand an event name and payload to an observer.
 */
public interface JEventObserverInterface {
    <T> void dispatchChange(String eventType, T data);
}
