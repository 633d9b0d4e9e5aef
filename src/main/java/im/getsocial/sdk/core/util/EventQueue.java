/*
 * Blocking queue from which consumers take events by class. getEvent scans in insertion order,
 * removes and returns the first event that is an instance of the requested class, and otherwise
 * waits on the list's monitor. A timeout of 0 waits until a match arrives. A positive timeout
 * returns null once a wait elapses without an interrupt. The events list is the lock for both
 * producers and consumers.
 */
package im.getsocial.sdk.core.util;

import java.util.Iterator;
import java.util.LinkedList;

public class EventQueue {

    public static class Event {
        /**
         * Subclasses of Event let getEvent(Class) filter by type. objects is the varargs array as
         * passed, and toString skips it when it is null.
         */
        public int type;
        public Object[] objects;

        public Event(int type, Object... objects) {
            this.type = type;
            this.objects = objects;
        }

        @Override
        public String toString() {
            final StringBuilder s = new StringBuilder();
            s.append('[');
            s.append(getClass().getSimpleName());
            s.append(", type: ");
            s.append(type);
            if (objects != null) {
                for (final Object object : objects) {
                    s.append(", ");
                    s.append(object);
                }
            }
            s.append(']');

            return s.toString();
        }
    }

    private LinkedList<Event> events = new LinkedList<Event>();
    /**
     * The thread currently in a timed wait, or null. It is only read and written while the events
     * lock is held.
     */
    private Thread waiting;


    public void addEvent(final Event event) {
        synchronized (events) {
            events.add(event);

            // Every waiter is woken to rescan for its own class. A timed waiter is also interrupted,
            // so it rescans instead of returning null. Only one timed waiter is tracked, in a single
            // field.
            events.notifyAll();
            if (waiting != null) {
                waiting.interrupt();
            }
        }
    }

    public Event getEvent() {
        return getEvent(Event.class, 0);
    }

    public Event getEvent(final int timeout) {
        return getEvent(Event.class, timeout);
    }

    public Event getEvent(final Class<? extends Event> clazz) {
        return getEvent(clazz, 0);
    }

    public Event getEvent(final Class<? extends Event> clazz, final int timeout) {
        synchronized (events) {
            while (true) {
                Iterator<Event> iterator = events.iterator();
                while (iterator.hasNext()) {
                    Event event = iterator.next();
                    // Matching uses isInstance, so a request for Event.class takes the oldest
                    // event of any kind. A subclass request skips older events of other classes
                    // and leaves them queued.
                    if (clazz.isInstance(event)) {
                        iterator.remove();
                        return event;
                    }
                }
                try {
                    if (timeout == 0) {
                        events.wait();
                    } else {
                        // The timeout is in milliseconds per wait. Each interrupt restarts a full
                        // wait after the rescan, so the total time blocked can exceed the timeout.
                        waiting = Thread.currentThread();
                        events.wait(timeout);
                        waiting = null;
                        // Notified and interrupted at once, wait may return with the interrupt set.
                        if (!Thread.interrupted()) {
                            return null;
                        }
                    }
                } catch (InterruptedException ex) {
                    // Any interrupt, whether from addEvent or elsewhere, only loops back to
                    // rescan. Catching it also clears the thread's interrupt status.
                    waiting = null;
                }
            }
        }
    }
}
