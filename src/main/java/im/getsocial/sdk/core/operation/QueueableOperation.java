/*
 * Extends Operation with a type code, serialisation and a queue method. queue stores the operation
 * through OperationHandler and then tells a QueueableOperationObserver.
 * OperationHandler.flushQueue later rebuilds and sends it again.
 */
package im.getsocial.sdk.core.operation;

import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.observers.QueueableOperationObserver;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.SerialisingException;

/**
 * An operation that can wait in the persistent queue until it can be sent. It is stored as its
 * type code and its serialized form, and rebuilt through its no-arg constructor.
 */
public abstract class QueueableOperation extends Operation {

    /**
     * Must match a case in OperationHandler.create, such as 4 for Save, or queued copies are
     * dropped when the queue is flushed.
     */
    public abstract int getOperationType();

    public abstract String serialize() throws SerialisingException;

    public abstract void deserialize(String serializedData) throws ParsingException;

    /**
     * Neither success nor failure is reported; a QueueableOperationObserver hears onQueue.
     */
    protected void queue() {
        // Stored first, so by the time an observer hears onQueue the entry is already in the
        // persisted array, unless serialising failed and only a log was written.
        OperationHandler.getInstance().queue(this);
        OperationObserver observer = getObserver();
        // A plain OperationObserver hears nothing when the operation is queued.
        if (observer instanceof QueueableOperationObserver) {
            ((QueueableOperationObserver) observer).callOnQueue(this);
        }
    }
}
