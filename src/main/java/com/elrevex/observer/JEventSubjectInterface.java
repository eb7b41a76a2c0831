package com.elrevex.observer;

/**
 * Registry contract keyed by event name: observers are added and removed per type, and
 * notifyObserver reaches them.
 */
public interface JEventSubjectInterface {
    void registerObserver(String eventType, JEventAbstractObserver observer);

    void removeObserver(String eventType, JEventAbstractObserver observer);

    <T> void notifyObserver(String eventType, final T data);
}
