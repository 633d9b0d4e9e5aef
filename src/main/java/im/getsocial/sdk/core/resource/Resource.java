/*
 * Base class for server-backed objects that refresh themselves from JSON and notify weakly held
 * observers when their data changes. update stores the uri and hashes the "data" object. It calls
 * the subclass parse only when that hash differs from the last one, then notifies. Subclass
 * setters call callOnResourceChanged themselves.
 */
package im.getsocial.sdk.core.resource;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.observers.ResourceChangedObserver;
import im.getsocial.sdk.core.util.GsonHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class Resource {
	private String uri;
	private String hash;

	public String getUri() {
		return uri;
	}

	synchronized void update(JsonObject jsonObject) throws Exception {
		uri = GsonHelper.asString(jsonObject.get("uri"), "");
		jsonObject = GsonHelper.asJsonObject(jsonObject.get("data"), null);

		if (jsonObject != null) {
			String jsonObjectHash = Utilities.sha1(jsonObject.toString());
			// Comparing SHA-1 digests means a second update with identical data skips parse and
			// leaves observers silent.
			if (hash == null || !hash.equalsIgnoreCase(jsonObjectHash)) {
				parse(jsonObject);
				hash = jsonObjectHash;
				callOnResourceChanged();
			}
		} else {
			// With no data object the hash is cleared, so the next non-null payload always parses.
			// parse receives null here, and observers are not notified.
			hash = null;
			parse(null);
		}
	}

	protected abstract void parse(JsonObject jsonObject) throws Exception;

	protected synchronized void callOnResourceChanged() {
		int length = observers.size();
		for (int i = 0; i < length; i++) {
			ResourceChangedObserver listener = observers.get(i).get();
			if (listener != null) {
				listener.callOnResourceChanged();
			} else {
				// drop collected observers and keep the index in step with the shrunk list
				observers.remove(i);
				i--;
				length--;
			}
		}
	}

	/**
	 * Weak references let registered observers still be garbage collected; cleared entries are
	 * pruned while notifying.
	 */
	private ArrayList<WeakReference<ResourceChangedObserver>> observers = new ArrayList<>();

	public synchronized void addResourceChangedObserver(ResourceChangedObserver resourceChangedObserver) {
		observers.add(new WeakReference<ResourceChangedObserver>(resourceChangedObserver));
	}

	public synchronized void removeResourceChangedObserver(ResourceChangedObserver resourceChangedObserver) {

		final Iterator<WeakReference<ResourceChangedObserver>> iter = observers.iterator();
		while (iter.hasNext()) {
			final WeakReference<ResourceChangedObserver> weakObserver = iter.next();
			// Matches by identity, so an equal but distinct observer is not removed.
			if (weakObserver.get() != null && weakObserver.get() == resourceChangedObserver) {
				iter.remove();
			}
		}
	}
}
