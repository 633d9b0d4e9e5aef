/*
 * Debug counter of live objects per string key, held through weak references so that tracking does
 * not keep objects alive. A lazily created singleton holds the map. addReference records an object
 * only while counting is enabled. printReferenceCounts prunes collected entries and logs how many
 * remain per key. Both methods take the same lock around the map, and counting stays off until
 * setReferenceCounterEnabled(true) is called from within this package.
 */
package im.getsocial.sdk.core.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class InstanceCounter {
    private static final String TAG = "InstanceCounter";

    private HashMap<String, ArrayList<WeakReference>> references = new HashMap<>();
    private Object lock = new Object();

    private static InstanceCounter singleton;
    private static InstanceCounter getInstance() {
        if (singleton == null) {
            synchronized (InstanceCounter.class) {
                if (singleton == null) {
                    singleton = new InstanceCounter();
                }
            }
        }

        return singleton;
    }

    /**
     * Checked in addReference without taking the lock. Calls made while this is false are dropped,
     * not buffered, so objects registered before enabling are never counted.
     */
    private boolean enabled = false;

    public static void addReference(String key, Object object) {
        InstanceCounter instance = getInstance();
        if (instance.enabled) {
            synchronized (instance.lock) {
                if (!instance.references.containsKey(key)) {
                    instance.references.put(key, new ArrayList<WeakReference>());
                }
                ArrayList<WeakReference> set = instance.references.get(key);
                // Each add also prunes that key's cleared references. Objects are compared by
                // identity, so adding the same instance twice still counts it once.
                Iterator<WeakReference> iterator = set.iterator();
                while (iterator.hasNext()) {
                    WeakReference next =  iterator.next();
                    if (next.get() == null) {
                        iterator.remove();
                    } else if (next.get() == object) {
                        // this instance is already tracked; drop the old reference
                        iterator.remove();
                    }
                }
                set.add(new WeakReference(object));
            }
        }
    }

    public static void printReferenceCounts() {
        InstanceCounter instance = getInstance();
        synchronized (instance.lock) {
            Iterator<Map.Entry<String, ArrayList<WeakReference>>> iterator = instance.references.entrySet().iterator();
            Log.d(TAG, "---------------- Reference counts");
            while (iterator.hasNext()) {
                Map.Entry<String, ArrayList<WeakReference>> item = iterator.next();
                ArrayList<WeakReference> array = item.getValue();
                Iterator<WeakReference> iterator2 = array.iterator();
                while (iterator2.hasNext()) {
                    WeakReference next =  iterator2.next();
                    if (next.get() == null) {
                        iterator2.remove();
                    }
                }
                // The count is taken after pruning, so a key whose objects have all been collected
                // prints 0 and stays in the map.
                Log.d(TAG, item.getKey() + " : " + array.size());
            }
            Log.d(TAG, "---------------- ");
        }
    }

    static void setReferenceCounterEnabled(boolean enabled) {
        InstanceCounter instance = getInstance();
        instance.enabled = enabled;
    }
}
