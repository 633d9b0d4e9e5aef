/*
 * Keeps app, user and developer credentials (guid, secret, resource URI) in memory, indexed by
 * type ordinal. It also persists them in private SharedPreferences named "Session", so a new
 * instance restores them. Access goes through a process-wide singleton that must be created with a
 * Context before the no-argument getInstance is used. Changes run under a TransferableLock and
 * notify each registered EntityChangedObserver with the before and after entity. Restored entities
 * carry no Resource, so isAppInSession and isUserInSession stay false until put supplies one.
 */
package im.getsocial.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import im.getsocial.sdk.core.observers.EntityChangedObserver;
import im.getsocial.sdk.core.resource.Resource;
import im.getsocial.sdk.core.util.Log;
import im.getsocial.sdk.core.util.TransferableLock;

import java.util.ArrayList;

public class Session {

    public static class Entity {
        public enum Type {
            APP,
            USER,
            DEVELOPER
        }

        private Type type;
        private String guid;
        private String secret;
        private String uri;
        private Resource resource;

        /**
         * Takes the URI from the resource, so the resource must not be null. put relies on this
         * constructor whenever a guid is given.
         */
        private Entity(Type type, String guid, String secret, Resource resource) {
            this(type, guid, secret, resource.getUri());
            this.resource = resource;
        }

        private Entity(Type type, String guid, String secret, String uri) {
            this.type = type;
            this.guid = guid;
            this.secret = secret;
            this.uri = uri;
        }

        public Type getType() {
            return type;
        }

        public String getGuid() {
            return guid;
        }

        public String getSecret() {
            return secret;
        }

        private String getUri() {
            return uri;
        }

        public Resource getResource() {
            return resource;
        }

        private void setResource(Resource resource) {
            this.resource = resource;
        }

        /**
         * Returns only the guid, so the log lines in get and put show the guid and not the secret.
         */
        public String toString() {
            return guid;
        }
    }


    private static final String LOG_TAG = "Session";
    private static final String GUID_SUFFIX = "_guid";
    private static final String SECRET_SUFFIX = "_secret";
    private static final String URI_SUFFIX = "_uri";

    ///////////////////////////////////////////
    /////// Singleton related things /////////
    /////////////////////////////////////////
    private static Session singleton;

    /**
     * Double-checked creation, locked on GetSocial.class. Later calls ignore their Context and
     * return the first instance.
     */
    public static Session getInstance(final Context applicationContext) {
        if (singleton == null) {
            synchronized (GetSocial.class) {
                if (singleton == null) {
                    singleton = new Session(applicationContext);
                }
            }
        }
        return singleton;
    }

    /**
     * Throws NullPointerException if neither Context-taking variant has run yet.
     */
    public static Session getInstance() {
        if (singleton == null) {
            synchronized (GetSocial.class) {
                if (singleton == null) {
                    throw new NullPointerException();
                }
            }
        }
        return singleton;
    }

    /**
     * Replaces the singleton every time and rereads SharedPreferences. Observers are static and
     * survive the swap, but callers holding the old instance keep using it.
     */
    public static Session getNewInstance(final Context applicationContext) {
        synchronized (GetSocial.class) {
            singleton = new Session(applicationContext);
        }
        return singleton;
    }

    /////////////////////////////////////////
    /////////// Observer related code /////////////
    ///////////////////////////////////////////////

    private static ArrayList<EntityChangedObserver> observers = new ArrayList<>();

    /**
     * Attach an observer to be notified about entity changes
     * @param onEntityChangedObserver observer
     */
    public static void addEntityChangedObserver(final EntityChangedObserver onEntityChangedObserver) {
        // The observer list is static, shared by every Session instance, and guarded by its own
        // monitor.
        synchronized (observers) {
            observers.add(onEntityChangedObserver);
        }
    }

    /**
     * Remove an observer to stop receiving change events.
     *
     * @param onEntityChangedObserver observer to remove
     */
    public static void removeOnEntityChangedObserver(final EntityChangedObserver onEntityChangedObserver) {
        synchronized (observers) {
            observers.remove(onEntityChangedObserver);
        }
    }

    /////////////////////////////////////////////
    ////////// Class code ////////////
    //////////////////////////////////

    private TransferableLock transferableLock = new TransferableLock();

    private SharedPreferences sharedPreferences;
    private SparseArray<Entity> entities = new SparseArray<>();

    /**
     * Loads only types whose three keys are all present. A type with any key missing stays absent
     * from entities.
     */
    private Session(final Context context) {
        sharedPreferences = context.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
        for (Entity.Type type : Entity.Type.values()) {
            final Entity currentEntity = getEntityFromSharedPreferences(type);
            if (currentEntity != null) {
                entities.put(type.ordinal(), currentEntity);
            }
        }
    }

    public void lock(final String id) {
        transferableLock.lock(id);
    }

    public void unlock(final String id) {
        transferableLock.unlock(id);
    }

    public TransferableLock getLock() {
        return transferableLock;
    }

    private Entity getEntityFromSharedPreferences(final Entity.Type type) {

        // Keys combine the type name and a suffix, for example USER_guid, USER_secret and
        // USER_uri.
        final String guid = sharedPreferences.getString(type.name() + GUID_SUFFIX, null);
        final String secret = sharedPreferences.getString(type.name() + SECRET_SUFFIX, null);
        final String uri = sharedPreferences.getString(type.name() + URI_SUFFIX, null);

        if (guid != null && secret != null && uri != null) {
            return new Entity(type, guid, secret, uri);
        }
        return null;
    }

    public boolean has(final Entity.Type entityType) {
        transferableLock.lock("has");
        boolean present = entities.get(entityType.ordinal()) != null;
        transferableLock.unlock("has");
        return present;
    }

    public boolean isAppInSession() {
        final Entity gameEntity = get(Entity.Type.APP);
        // The APP entity counts only with a non-empty guid and a loaded resource. Unlike the USER
        // check, no secret is required.
        if (gameEntity != null && !Utilities.isStringNullOrEmpty(gameEntity.getGuid()) && gameEntity.getResource() != null) {
            return true;
        }

        return false;
    }

    public boolean isUserInSession() {
        final Entity userEntity = get(Entity.Type.USER);
        if (userEntity != null && !Utilities.isStringNullOrEmpty(userEntity.getGuid()) && !Utilities.isStringNullOrEmpty(userEntity.getSecret()) && userEntity.getResource() != null) {
            return true;
        }

        return false;
    }

    public Entity get(final Entity.Type entityType) {
        transferableLock.lock("get");
        Entity entity = entities.get(entityType.ordinal());
        Log.d(LOG_TAG, "Getting entity with type " + entityType.name() + ": " + entity);
        transferableLock.unlock("get");
        return entity;
    }

    public void put(final Entity.Type entityType, final String guid, final String secret, final Resource resource) {
        transferableLock.lock("put");
        Log.d(LOG_TAG, "Putting entity with type %s: %s", entityType.name(), guid);

        final Entity before = entities.get(entityType.ordinal());
        Entity after = null;

        SharedPreferences.Editor editor = sharedPreferences.edit();

        // A non-null guid requires a non-null resource, because its URI is stored. A null guid
        // deletes the stored keys, stores null in memory, and gives observers null as the after
        // value.
        if (guid != null) {
            after = new Entity(entityType, guid, secret, resource);
            editor.putString(entityType.name() + GUID_SUFFIX, guid);
            editor.putString(entityType.name() + SECRET_SUFFIX, secret);
            editor.putString(entityType.name() + URI_SUFFIX, resource.getUri());
        } else {
            editor.remove(entityType.name() + GUID_SUFFIX);
            editor.remove(entityType.name() + SECRET_SUFFIX);
            editor.remove(entityType.name() + URI_SUFFIX);
        }
        // commit writes synchronously, so the stored keys already match memory when the observers
        // run.
        editor.commit();

        entities.put(entityType.ordinal(), after);

        synchronized (observers) {
            for (EntityChangedObserver observer : observers) {
                // Observers run while the session lock and the observers monitor are both held.
                // Each receives the previous entity, which may be null, and the new one.
                observer.callOnEntityChanged(entityType, before, after);
            }
        }
        transferableLock.unlock("put");
    }

    public void clear() {
        transferableLock.lock("clear");
        // Clear in memory
        for (int i = entities.size() - 1; i >= 0; i--) {
            final Entity before = entities.valueAt(i);
            entities.removeAt(i);

            if (before != null) {
                synchronized (observers) {
                    for (EntityChangedObserver observer : observers) {
                        observer.callOnEntityChanged(before.getType(), before, null);
                    }
                }
            }
        }
        entities.clear();

        // Clear from cached sharedPreferences
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Only the guid and secret keys are removed and the _uri key stays. Because
        // getEntityFromSharedPreferences needs all three keys, a later Session restores nothing
        // for these types.
        for (Entity.Type type : Entity.Type.values()) {
            editor.remove(type.name() + GUID_SUFFIX);
            editor.remove(type.name() + SECRET_SUFFIX);
        }
        editor.commit();
        transferableLock.unlock("clear");
    }
}
