/*
 * One shared instance keeps a list of observers per event type. fireEvent snapshots the list for
 * that type under the lock and then calls each observer's callOnReceive outside it, which runs
 * inline or posts to the main thread by the observer's own setting.
 */
package im.getsocial.sdk.core.events;

import im.getsocial.sdk.core.observers.EventObserver;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * Delivers each fired event to the observers added for its type, on the firing thread unless an
 * observer asked for the main thread.
 */
public class Bus {

    /**
     * Created eagerly when the class loads, so getInstance needs no lock and always returns the
     * same Bus.
     */
    private static final Bus instance = new Bus();

    private final EnumMap<Event.Type, List<EventObserver>> observers = new EnumMap<>(Event.Type.class);

    public static Bus getInstance() {
        return instance;
    }

    /**
     * Nothing checks for duplicates: adding the same observer twice for one type makes it hear
     * each event of that type twice.
     */
    public synchronized void addObserverFor(Event.Type type, EventObserver observer) {
        List<EventObserver> list = observers.get(type);
        if (list == null) {
            list = new ArrayList<>();
            observers.put(type, list);
        }
        list.add(observer);
    }

    public void addObserverFor(Event.Type[] types, EventObserver observer) {
        for (Event.Type type : types) {
            addObserverFor(type, observer);
        }
    }

    /**
     * List.remove drops only the first match in each list, so an observer added twice for a type
     * still gets one copy of its events after one call.
     */
    public synchronized void removeObserver(EventObserver observer) {
        for (List<EventObserver> list : observers.values()) {
            list.remove(observer);
        }
    }

    public void fireEvent(Event.Type type) {
        fireEvent(type, null);
    }

    public void fireEvent(Event.Type type, Object data) {
        List<EventObserver> copy;
        // The copy is taken under the lock and delivery happens after it, so observers may add or
        // remove observers while events are delivered, and slow callbacks don't block other
        // threads that use the Bus.
        synchronized (this) {
            List<EventObserver> list = observers.get(type);
            if (list == null) {
                return;
            }
            copy = new ArrayList<>(list);
        }
        for (EventObserver observer : copy) {
            observer.callOnReceive(type, data);
        }
    }
}
