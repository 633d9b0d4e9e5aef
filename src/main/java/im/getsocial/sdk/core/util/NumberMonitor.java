/*
 * Holds an int stamped with a version and notifies listeners of type T when it changes; subclasses
 * define how each listener is called. An update applies only if its stamp is newer than the stored
 * one, and listeners fire only when the value actually differs.
 */
package im.getsocial.sdk.core.util;

import java.util.ArrayList;

public abstract class NumberMonitor<T> {

    private volatile int number;
    private volatile long timestamp;


    public int getNumber() {
        return this.number;
    }

    public void changeNumber(int change) {
        changeNumber(change, this.timestamp + 1);
    }

    public void changeNumber(int change, long timestamp) {
        setNumber(this.number + change, timestamp);
    }

    public void setNumber(int number) {
        setNumber(number, this.timestamp + 1);
    }

    public void setNumber(int number, long timestamp) {
        // With stored stamp 5, an update stamped 5 or lower is ignored. One stamped 7 is applied,
        // and later unstamped calls then use 8.
        if (this.timestamp < timestamp) {
            this.timestamp = timestamp;

            if (number != this.number) {
                this.number = number;
                // A copy is handed over, so listeners added or removed during callbacks don't
                // disturb the iteration.
                callListeners(new ArrayList<T>(listeners), number);
            }

        }
    }

    // Listeners methods
    private ArrayList<T> listeners = new ArrayList<>();

    public void addListener(T listener) {
        this.listeners.add(listener);
    }

    public void removeListener(T listener) {
        this.listeners.remove(listener);
    }

    protected abstract void callListeners(ArrayList<T> listeners, int newNumber);
}
