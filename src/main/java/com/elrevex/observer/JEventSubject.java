/*
 * A single shared hub that keeps a list of observers for each event type and hands each posted
 * event to them in the order they registered. All three methods lock the instance, so the map and
 * the lists are only touched under that lock.
 */
package com.elrevex.observer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The shell's event hub: observers registered per event type receive each event posted. */
public class JEventSubject implements JEventSubjectInterface {
    private static final JEventSubject INSTANCE = new JEventSubject();
    private final Map<String, List<JEventAbstractObserver>> observers = new HashMap<>();

    public static JEventSubject getInstance() {
        return INSTANCE;
    }

    @Override
    public synchronized void registerObserver(String eventType, JEventAbstractObserver observer) {
        List<JEventAbstractObserver> list = observers.get(eventType);
        if (list == null) {
            list = new ArrayList<>();
            observers.put(eventType, list);
        }
        // Registering the same observer twice for a type is ignored, so it is called only once per
        // event.
        if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    @Override
    public synchronized void removeObserver(String eventType, JEventAbstractObserver observer) {
        List<JEventAbstractObserver> list = observers.get(eventType);
        if (list != null) {
            // An empty list stays in the map after its last observer leaves.
            list.remove(observer);
        }
    }

    @Override
    public synchronized <T> void notifyObserver(String eventType, T data) {
        List<JEventAbstractObserver> list = observers.get(eventType);
        // Loops over a copy, so an observer may register or remove observers during dispatch; the
        // lock can be taken again on the same thread. Observers run on the posting thread while
        // the lock is held. A type with no observers reaches no one.
        for (JEventAbstractObserver observer : list == null ? new ArrayList<JEventAbstractObserver>() : new ArrayList<>(list)) {
            observer.dispatchChange(eventType, data);
        }
    }
}
