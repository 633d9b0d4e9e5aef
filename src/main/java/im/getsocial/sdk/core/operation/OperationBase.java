/*
 * Holds one optional observer for an operation and gives subclasses two methods to report success
 * or failure to it.
 */
package im.getsocial.sdk.core.operation;

import im.getsocial.sdk.core.observers.OperationObserver;

/**
 * A unit of work with one observer that hears whether it succeeded. The observer may be null.
 */
public abstract class OperationBase {

    private OperationObserver observer;

    /**
     * Replaces any previous observer; an operation reports to at most one.
     */
    public void setObserver(OperationObserver observer) {
        this.observer = observer;
    }

    public OperationObserver getObserver() {
        return observer;
    }

    public abstract void execute();

    /**
     * Does nothing when no observer is set, so operations may be sent without one.
     */
    protected void callObserversOnSuccess() {
        OperationObserver observer = getObserver();
        if (observer != null) {
            observer.callOnSuccess(this);
        }
    }

    protected void callObserversOnFailure() {
        OperationObserver observer = getObserver();
        if (observer != null) {
            observer.callOnFailure(this);
        }
    }
}
