package im.getsocial.sdk.core.configuration;

/**
 * The bitmap cache of Configuration: android.util.LruCache under the name Configuration uses.
 */
public class LruCache<K, V> extends android.util.LruCache<K, V> {

    public LruCache(int maxSize) {
        super(maxSize);
    }
}
