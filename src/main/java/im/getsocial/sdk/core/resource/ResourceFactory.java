/*
 * Turns JSON responses into an ordered list of Resource subclass instances while keeping one live
 * object per uri across all factories. A static map from uri to weak reference lets each factory
 * reuse an existing instance and refresh it through update. Holders of that object therefore see
 * the new data, and its observers fire. The list itself belongs to each factory and can be merged,
 * trimmed, reversed or copied; only entries built from JSON go through the shared map.
 */
package im.getsocial.sdk.core.resource;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ResourceFactory<X extends Resource> implements Iterable<X> {
    private static final String TAG = ResourceFactory.class.getSimpleName();
    /**
     * Shared by every factory and keyed by uri; weak values mean the map alone keeps no resource
     * alive.
     */
    private static HashMap<String, WeakReference<Resource>> resources = new HashMap<String, WeakReference<Resource>>();
    private ArrayList<X> myResources = new ArrayList<>();
    private Class<X> type;

    /**
     * Returns the class of the live resource cached for a uri, or null when the uri is unknown or
     * its object was collected.
     */
    public static Class<? extends Resource> getType(String uri) {
        final WeakReference<Resource> weakResourceReference = resources.get(uri);
        if (weakResourceReference != null) {
            final Resource resource = weakResourceReference.get();
            if (resource != null) {
                return resource.getClass();
            }
        }
        return null;
    }

    public ResourceFactory(Class<X> type) {
        this.type = type;
    }

    public ResourceFactory(Class<X> type, JsonObject jsonObject) throws ParsingException {
        this.type = type;
        JsonArray jsonArray = null;
        // A "data" array means a list response and each element becomes an entry; any other shape,
        // including null, is treated as a single resource.
        if (jsonObject != null && jsonObject.get("data") != null && jsonObject.get("data").isJsonArray())
            jsonArray = jsonObject.getAsJsonArray("data");

        try {
            if (jsonArray == null) {
                instance(jsonObject);
            } else {
                for (int i = 0, length = jsonArray.size(); i < length; i++) {
                    jsonObject = jsonArray.get(i).getAsJsonObject();
                    instance(jsonObject);
                }
            }
        } catch (Exception e) {
            // Parsing errors pass through unchanged. Other exceptions are logged with the last
            // element's uri and JSON, then wrapped in ParsingException.
            if (e instanceof ParsingException) {
                throw ((ParsingException) e);
            } else {
                // Logging is guarded separately because reading "uri" can itself fail on malformed
                // data, and the original exception must still be thrown.
                try {
                    Log.e(TAG, "ResourceFactory encountered an exception during instancing for the following data");
                    if (jsonObject != null) {
                        Log.e(TAG, jsonObject.get("uri").getAsString());
                        Log.e(TAG, jsonObject.toString());
                    }

                    Log.e(TAG, e, e.getMessage());
                } catch (Exception e2) {
                    Log.e(TAG, e2);
                }

                throw new ParsingException(e);
            }
        }
    }

    private X instance(JsonObject jsonObject) throws Exception {
        // A null object still takes a slot, so list positions follow the input.
        if (jsonObject == null) {
            myResources.add(null);
            return null;
        }
        String uri = jsonObject.get("uri").getAsString();
        WeakReference<Resource> weakResourceReference = resources.get(uri);
        X resource = null;
        // reuse the cached instance for this uri while it is still alive
        if (weakResourceReference == null || (resource = (X) weakResourceReference.get()) == null) {
            try {
                // newInstance needs an accessible no-argument constructor. A failure is rethrown
                // unchecked, which the constructor wraps as ParsingException.
                resource = type.newInstance();
                weakResourceReference = new WeakReference<Resource>(resource);
                resources.put(uri, weakResourceReference);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // Runs for reused and new instances alike, so a cached object is refreshed in place.
        resource.update(jsonObject);
        myResources.add(resource);
        return resource;
    }

    public int size() {
        return myResources.size();
    }

    public X get(int index) {
        // With three entries, get(3) checks 3 > 2 and returns null instead of throwing. A negative
        // index still reaches ArrayList and throws.
        if (index > myResources.size() - 1) return null;
        return myResources.get(index);
    }

    public boolean has(X resource) {
        return myResources.indexOf(resource) != -1;
    }

    public void add(JsonObject jsonObject) throws Exception {
        instance(jsonObject);
    }

    public boolean add(X resource) {
        return myResources.add(resource);
    }

    public boolean addAll(int index, ResourceFactory<? extends X> resourceFactory) {
        // The other factory's objects are shared, not copied, so both lists hold the same
        // instances.
        return myResources.addAll(index, resourceFactory.myResources);
    }

    public boolean prepend(ResourceFactory<? extends X> resourceFactory) {
        return myResources.addAll(0, resourceFactory.myResources);
    }

    public boolean append(ResourceFactory<? extends X> resourceFactory) {
        return myResources.addAll(resourceFactory.myResources);
    }

    public boolean remove(X resource) {
        return myResources.remove(resource);
    }

    public boolean removeAll(Collection<? extends X> resources) {
        return myResources.removeAll(resources);
    }

    public void clear() {
        myResources.clear();
    }

    public void reverse() {
        Collections.reverse(myResources);
    }

    @Override
    public Iterator<X> iterator() {
        return myResources.iterator();
    }

    public List<X> copy() {
        return new ArrayList<X>(myResources);
    }
}
