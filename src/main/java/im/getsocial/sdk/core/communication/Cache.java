package im.getsocial.sdk.core.communication;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.Resource;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.util.DebugUtil;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Cache {

  private static boolean DEBUG_CACHE = false;

  private static final String LOG_TAG = "Cache";

  private static final String DATABASE_NAME = "GetSocialCache";
  private static final int DATABASE_VERSION = 12; // Update this to flush the cache and create a new database
  private static final int SQLITE_RESPONSE_BODY_SIZE_LIMIT = 2048; // if a response body is larger then this limit, it should be stored in a file

  private static final int PRUNING_COUNTDOWN_STOPPED = -1;
  private static final int PRUNING_COUNTDOWN_CYCLES = 3;

  private static volatile Cache singleton;

  public static Cache getInstance(Context applicationContext) {
    if (singleton == null) {
      synchronized (Cache.class) {
        if (singleton == null) {
          singleton = new Cache(applicationContext);
        }
      }
    }
    // The constructor already starts the pruner, so this only resets its countdown and no second
    // thread is created.
    singleton.checkPruneRestart();
    return singleton;
  }

  /**
   * Returns null until getInstance(Context) has created the instance.
   */
  public static Cache getInstance() {
    if (singleton != null) {
      singleton.checkPruneRestart();
      return singleton;
    }
    synchronized (Cache.class) {
      if (singleton != null) {
        singleton.checkPruneRestart();
      }
      return singleton;
    }
  }

  public static boolean isInitialized() {
    return singleton != null;
  }

  private static final int CACHE = 1;
  private static final int PURGE = 2;
  private static final int HAS = 3;
  private static final int RETRIEVE = 4;
  private static final int PRUNE = 5;

  private Context applicationContext;
  private SQLiteDatabase sqliteDatabase;

  private List<Action> actions = new ArrayList<>();
  private List<GetSocialCommunication> communications = new ArrayList<>();
  private long ttlDefaultValue = 604800; // 7 days
  private long ttlPrunerInterval = 10000; // 10 seconds
  private boolean isTesting = false;
  private int pruningCountdown = PRUNING_COUNTDOWN_STOPPED;

  private Cache(Context applicationContext) {
    this(applicationContext, false);
  }

  protected Cache(Context applicationContext, boolean isTesting) {
    Log.i(LOG_TAG, "Instatiating cache");
    this.applicationContext = applicationContext;
    this.isTesting = isTesting;
    initializeDatabase();
    initializeWorker();
    initializePruning();
  }

  protected void setTtlDefaultValue(long ttlDefaultValue) {
    this.ttlDefaultValue = ttlDefaultValue;
  }

  protected void setTtlPrunerInterval(long ttlPrunerInterval) {
    this.ttlPrunerInterval = ttlPrunerInterval;
  }

  private void initializeDatabase() {
    String databasePath = DATABASE_NAME;
    if (isTesting) { // when testing, database will be created in a different path, so a test run will never override the used cache
      databasePath += "Test";
    }
    File databaseFile = applicationContext.getDatabasePath(databasePath);
    databaseFile.getParentFile().mkdirs();
    if (!databaseFile.exists()) {
      createDatabase(databaseFile);
    } else {
      sqliteDatabase = SQLiteDatabase.openDatabase(databaseFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
      int version = sqliteDatabase.getVersion();
      // An older schema version, or any test run, drops the file and recreates an empty cache.
      if (version < DATABASE_VERSION || isTesting) { // allow to recreate when testing // TODO: implement proper database update?
        updateDatabase(databaseFile, version, DATABASE_VERSION);
      }
    }
  }

  private void createDatabase(File databaseFile) {
    Log.i(LOG_TAG, "Creating \"" + DATABASE_NAME + "\" database, version " + DATABASE_VERSION + ".");
    sqliteDatabase = SQLiteDatabase.openDatabase(databaseFile.getPath(), null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.OPEN_READWRITE);
    sqliteDatabase.execSQL("CREATE TABLE `cache` ( `url` TEXT, `requestBody` TEXT, `responseIsFile` INTEGER, `response` TEXT, `expires` DATETIME, PRIMARY KEY (`url`, `requestBody`))");
    sqliteDatabase.setVersion(DATABASE_VERSION);
  }

  private void updateDatabase(File databaseFile, int oldVersion, int newVersion) {
    Log.i(LOG_TAG, "Updating \"" + DATABASE_NAME + "\" database, oldVersion: " + oldVersion + ", newVersion: " + newVersion + ".");
    // currently, just flush the cache
    sqliteDatabase.close();
    databaseFile.delete();
    createDatabase(databaseFile);
  }

  int offset = 0;

  /**
   * This single worker thread performs every database and cache-file operation, so SQLite is never
   * touched concurrently from this class.
   */
  private void initializeWorker() {
    new Thread() {

      @Override
      public void run() {
        setName("GetSocial Cache");
        //noinspection InfiniteLoopStatement
        while (true) {
          // Slot 0 always runs before slot 1, so a hoisted write lands before the read that
          // depends on it.
          Action[] execute = {null, null};
          boolean fake = false;
          synchronized (actions) {
            if (actions.size() == 0) {
              try {
                actions.wait();
              } catch (InterruptedException interruptedException) {
                // An interrupt ends the worker thread, after which queued actions are never
                // executed.
                throw new RuntimeException(interruptedException);
              }
            }
            // loop through waiting actions list finding the first RETRIEVE
            int length = actions.size();
            // The offset field is kept between loop passes, so the scan for a RETRIEVE starts
            // where the last pass stopped. Every removal before the scan position must decrement
            // it.
            for (; offset < length; offset++) {
              if (actions.get(offset).action != RETRIEVE) {
                continue;
              }
              // found a RETRIEVE, so remove it from the list and execute it
              execute[1] = actions.remove(offset);
              // if previous actions include CACHE or PURGE for the same URL found a RETRIEVE, they have to be executed first (or rather instead)
              for (int i = offset - 1; i >= 0; i--) {
                // A pending CACHE or PURGE for the same URL and request body must reach the
                // database before the RETRIEVE, or the read would return stale data. Only the
                // nearest one runs; older ones are dropped because it supersedes them.
                if (actions.get(i).isForSameEntryAs(execute[1]) && (actions.get(i).action == CACHE || actions.get(i).action == PURGE)) {
                  // found a CACHE or PURGE for the same URL before a RETRIEVE that should execute before the RETRIEVE
                  if (execute[0] == null) { // this is first CACHE or PURGE found before the RETRIEVE, move it to execute before RETRIEVE
                    execute[0] = actions.remove(i);
                    offset--; // make sure to adjust the offset to point to same action again in the list
                  } else { // this is an extra CACHE or PURGE, just remove it and ignore it
                    actions.remove(i);
                    offset--; // adjust the offset
                  }
                }
              } // end for (" i ")
              break; // there can be only one
            } // end for (" offset ")
            if (execute[1] == null) { // no RETRIEVEs found, so pick and execute the first available action; maybe CACHE or PURGE
              execute[0] = actions.remove(0);
              offset--; // adjust the offset
              if (execute[0].action == CACHE || execute[0].action == PURGE) { // if this was CACHE or PURGE check whether there is a RETRIEVE for the same URL in the list yet
                int remaining = actions.size();
                for (int i = 0; i < remaining; i++) {
                  if (actions.get(i).isForSameEntryAs(execute[0])) {
                    if (actions.get(i).action == CACHE || actions.get(i).action == PURGE) {
                      // The later queued action for this URL and request body is another CACHE
                      // or PURGE that overwrites this one, so this one is skipped but still
                      // marked executed. Only the first later action for the same entry is
                      // checked, because of the break below.
                      fake = true;
                    }
                    break;
                  }
                }
              }
            }
          }
          // Both actions run outside the queue lock, so callers can keep enqueuing while SQLite is
          // busy.
          execute(execute[0], fake);
          execute(execute[1], false);
        }
      }

    }
        .start();
  }

  private void execute(Action action, boolean fake) {
    if (action == null) {
      return;
    }
    synchronized (action) {
      if (!fake) {
        switch (action.action) {
          case CACHE:
            cache(action);
            break;
          case PURGE:
            purge(action);
            break;
          case HAS:
            has(action);
            break;
          case RETRIEVE:
            retrieve(action);
            break;
          case PRUNE:
            prune(action);
        }
      }
      // Set and notify even for skipped or failed actions. Otherwise a waiter in
      // addAndWaitForAction would block forever.
      action.executed = true;
      action.notify();
    }
  }

  private void addAction(Action action) {
    synchronized (actions) {
      actions.add(action);
      actions.notify();
    }
  }

  private void addAndWaitForAction(Action action) {
    addAction(action);
    synchronized (action) {
      // executed is checked under the action's monitor, the same lock execute() holds while
      // setting it and notifying. So a notify cannot slip in between the check and the wait.
      if (!action.executed) { // it is possible that the action has already been executed and we would be waiting for a notify() that will never come
        try {
          action.wait();
        } catch (InterruptedException interruptedException) {
          throw new RuntimeException(interruptedException);
        }
      }
    }
  }

  private class Action {

    private int action;
    private String url;
    private String requestBody;
    private byte[] responseData; // only used when CACHE, HAS or RETRIEVE
    private RuntimeException exception;
    private volatile boolean executed;
    private long ttl; // in seconds

    private Action(int action, String url, String requestBody, byte[] responseData) {
      this.action = action;
      this.url = url;
      this.requestBody = requestBody;
      this.responseData = responseData;
      // For API responses the ttl comes from the body's "ttl" field. Otherwise, or if parsing
      // fails, the default applies, in seconds: 604800 s is 7 days.
      if (url != null && url.startsWith(GetSocial.API) && responseData != null) { // this is a communication call
        try {
          JsonObject jsonObject = GsonHelper.parse(new String(this.responseData)).getAsJsonObject();
          this.ttl = GsonHelper.asLong(jsonObject.get("ttl"), ttlDefaultValue);
        } catch (ParsingException parsingException) {
          this.ttl = ttlDefaultValue;
        }
      } else {
        this.ttl = ttlDefaultValue;
      }
    }

    /**
     * Whether both actions address the same row: null and "" request bodies are the same, as in
     * the queries.
     */
    private boolean isForSameEntryAs(Action other) {
      return url.equals(other.url) && (requestBody == null ? "" : requestBody).equals(other.requestBody == null ? "" : other.requestBody);
    }

  }

  public void cache(Communication communication) {
    if (communication.getUrl() == null || communication.getUrl().length() <= 0) {
      return;
    }
    addAction(new Action(CACHE, communication.getUrl(), communication.getRequestBody(), communication.getResponseBody()));
  }

  public void cache(String url, String requestBody, final byte[] responseData) {
    if (url == null || url.length() <= 0) {
      return;
    }
    addAction(new Action(CACHE, url, requestBody, responseData));
  }

  private void cache(Action action) {
    if (action.responseData == null) {
      return;
    }
    String filename = null;
    if (action.responseData.length > SQLITE_RESPONSE_BODY_SIZE_LIMIT) {
      // The file name depends only on url and request body, so caching the same key again
      // overwrites the same file.
      filename = Integer.toString((action.url + (action.requestBody == null ? "" : action.requestBody)).hashCode());
      File file = new File(applicationContext.getCacheDir(), filename);
      try {
        FileOutputStream outputStream = new FileOutputStream(file);
        Utilities.writeStream(outputStream, action.responseData);
      } catch (IOException ioException) {
        Log.w(LOG_TAG, "Unable to write cache file!");
        return;
      }
    }
    ContentValues contentValues = new ContentValues();
    contentValues.put("url", action.url);
    // requestBody is part of the primary key, and every lookup binds "" for null. So null and ""
    // address the same row.
    contentValues.put("requestBody", action.requestBody == null ? "" : action.requestBody);
    contentValues.put("responseIsFile", filename == null ? false : true);
    // The response column holds the body itself, or, when responseIsFile is set, the bytes of the
    // file name.
    contentValues.put("response", filename == null ? action.responseData : filename.getBytes());
    contentValues.put("expires", getExpirationTimestamp(action.ttl));
    // Caching the same url and body again replaces the row, so its expiry is reset as well.
    sqliteDatabase.insertWithOnConflict("cache", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);

    // An API response is also split into its "data" entries. Each is stored under the API prefix
    // plus its "uri", with an empty request body, so it can be retrieved on its own.
    if (action.url.startsWith(GetSocial.API)) { // this was a GetSocial call, so store individual resources separately
      try {
        JsonObject inputJsonObject = GsonHelper.parse(new String(action.responseData)).getAsJsonObject();
        if (DEBUG_CACHE) DebugUtil.printObject("cache: input object", inputJsonObject);
        JsonElement possibleData = inputJsonObject.get("data");
        JsonObject jsonObject = GsonHelper.asJsonObject(possibleData, null);
        if (DEBUG_CACHE) DebugUtil.printObject("cache: data section", jsonObject);
        if (jsonObject != null) { // object
          Iterator<Map.Entry<String, JsonElement>> iter = jsonObject.entrySet().iterator();
          while (iter.hasNext()) {
            Map.Entry<String, JsonElement> mapEntry = iter.next();
            try {
              JsonObject part = mapEntry.getValue().getAsJsonObject();
              if (DEBUG_CACHE) DebugUtil.printObject("cache: individual envelope", part);
              // The public cache() only enqueues. Each resource is stored after the current action
              // finishes, on this same thread, instead of recursing. Each part gets its own ttl
              // from its "ttl" field.
              cache(GetSocial.API + part.get("uri").getAsString(), "", part.toString().getBytes());
            } catch (Exception e) {
              if (DEBUG_CACHE) {
                e.printStackTrace();
                throw new RuntimeException("FIXME: Cache error: " + e);
              }
            }
          }
        } else { // array
          JsonArray jsonArray = GsonHelper.asJsonArray(possibleData, null);
          if (jsonArray != null) {
            final int length = jsonArray.size();
            for (int i = 0; i < length; i++) {
              try {
                jsonObject = jsonArray.get(i).getAsJsonObject();
                cache(GetSocial.API + jsonObject.get("uri").getAsString(), "", jsonObject.toString().getBytes());
              } catch (Exception e) {
                // an element that is no object or has no uri is not stored on its own
              }
            }
          }
        }
      } catch (ParsingException parsingException) {
        parsingException.printStackTrace();
      }
    }
  }

  public void purge(String url, String requestBody) {
    addAction(new Action(PURGE, url, requestBody, null));
  }

  private void purge(Action action) {
    // A body kept in a file goes with its row.
    Cursor cursor = sqliteDatabase.rawQuery("SELECT `response` FROM `cache` WHERE `url` = ? AND `requestBody` = ? AND `responseIsFile` = 1", new String[] {
        action.url,
        action.requestBody != null ? action.requestBody : ""
    });
    if (cursor.moveToNext()) {
      new File(applicationContext.getCacheDir(), new String(cursor.getBlob(0))).delete();
    }
    cursor.close();
    sqliteDatabase.execSQL("DELETE FROM `cache` WHERE `url` = ? AND `requestBody` = ?", new String[] {
        action.url,
        action.requestBody != null ? action.requestBody : ""
    });
  }

  public boolean has(String url, String requestBody) {
    Action action = new Action(HAS, url, requestBody, null);
    addAndWaitForAction(action);
    // has() reports presence only through responseData being non-null. The worker sets a
    // zero-length array as a marker.
    return action.responseData == null ? false : true;
  }

  private void has(Action action) {
    boolean has = false;
    Cursor cursor = sqliteDatabase.rawQuery("SELECT `responseIsFile`, `response` FROM `cache` WHERE `url` = ? AND `requestBody` = ?", new String[] {
        action.url,
        action.requestBody != null ? action.requestBody : ""
    });
    if (cursor.moveToNext()) {
      if (cursor.getInt(cursor.getColumnIndex("responseIsFile")) == 0) {
        has = true;
      } else {
        // A file-backed entry counts only while its file still exists.
        File file = new File(applicationContext.getCacheDir(), new String(cursor.getBlob(cursor.getColumnIndex("response"))));
        has = file.exists();
      }
    }
    cursor.close();
    if (has) {
      action.responseData = new byte[0];
    }
  }

  public byte[] retrieve(Communication communication) throws NoSuchEntryException {
    return retrieve(communication.getUrl(), communication.getRequestBody());
  }

  public byte[] retrieve(String url, String requestBody) throws NoSuchEntryException {
    Action action = new Action(RETRIEVE, url, requestBody, null);
    addAndWaitForAction(action);
    if (action.exception != null) {
      // The exception is created on the worker thread but thrown here on the calling thread.
      throw action.exception;
    }
    return action.responseData;
  }

  private void retrieve(Action action) {
    byte[] responseData;
    Cursor cursor = sqliteDatabase.rawQuery("SELECT `responseIsFile`, `response` FROM `cache` WHERE `url` = ? AND `requestBody` = ?", new String[] {
        action.url,
        action.requestBody != null ? action.requestBody : ""
    });
    if (cursor.moveToNext()) {
      if (cursor.getInt(cursor.getColumnIndex("responseIsFile")) == 1) {
        try {
          File file = new File(applicationContext.getCacheDir(), new String(cursor.getBlob(cursor.getColumnIndex("response"))));
          FileInputStream inputStream = new FileInputStream(file);
          try {
            responseData = Utilities.readStream(inputStream);
          } finally {
            inputStream.close();
          }
        } catch (Exception exception) {
          // TODO: this could be maintenance time, so it would be better to make all calls / resources obsolete instead of reporting the cache is wrong...
          sqliteDatabase.execSQL("DELETE FROM `cache` WHERE `url` = ? AND `requestBody` = ?", new String[] {
              action.url,
              action.requestBody != null ? action.requestBody : ""
          }); // delete this broken cache entry
          cursor.close();
          action.exception = new NoSuchEntryException();
          return;
        }
      } else {
        responseData = cursor.getBlob(cursor.getColumnIndex("response"));
      }
      cursor.close();
      action.responseData = responseData;
    } else {
      cursor.close();
      action.exception = new NoSuchEntryException();
    }
  }

  public static class NoSuchEntryException extends RuntimeException {
  }

  private static String getExpirationTimestamp(long ttl) {
    // A negative ttl stores NULL. A NULL never satisfies the `<` comparison in the prune query, so
    // such entries are never pruned.
    if (ttl < 0) {
      return null;
    }
    // Fixed-width, zero-padded fields make string comparison in SQLite follow time order. For
    // example, a ttl of 604800 gives now plus 604800000 ms.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    return dateFormat.format(new Date(System.currentTimeMillis() + ttl * 1000));
  }

  private void prune() {
    Action action = new Action(PRUNE, "", null, null);
    addAndWaitForAction(action);
  }

  /**
   * This runs on the worker thread. purge() here only enqueues, so the deletes happen after this
   * action completes.
   */
  private void prune(Action action) {
    Log.d(LOG_TAG, "Pruning is now running");
    // The list is rebuilt on every prune. The pruner thread iterates it only after waiting for
    // this action to finish.
    communications.clear();
    Cursor cursor = sqliteDatabase.rawQuery("SELECT `url`, `requestBody`, `expires` FROM `cache` WHERE `expires` < ? AND 'expires' IS NOT NULL", new String[] {
        getExpirationTimestamp(0)
    });
    Log.d(LOG_TAG, "Pruning found " + cursor.getCount() + " expired URLs");
    while (cursor.moveToNext()) {
      // retrieve the info
      String url = cursor.getString(cursor.getColumnIndex("url"));
      String requestBody = cursor.getString(cursor.getColumnIndex("requestBody"));
      // Only the first occurrence of the API prefix is removed, which leaves the resource path
      // used for the type lookup.
      String resource = url.replaceFirst(GetSocial.API, "");
      // now find whether there is a ResourceFactory for this cached resource
      final Class<? extends Resource> resourceType = ResourceFactory.getType(resource);
      // is there a Resource type linked to the URL
      if (resourceType != null) {
        // create a communication
        Log.d(LOG_TAG, "Pruning is updating a referenced URL " + resource);
        // Expired entries that map to a Resource type are re-fetched from the network instead of
        // being deleted.
        communications.add(createCommunication(resourceType, resource, requestBody));
      } else {
        // just remove
        Log.d(LOG_TAG, "Pruning is deleting a not referenced URL " + resource);
        purge(url, requestBody);
      }
    }
    cursor.close();
  }

  private GetSocialCommunication createCommunication(final Class<? extends Resource> resourceType, String resource, String requestBody) {
    GetSocialCommunication communication = new GetSocialCommunication(resource);
    communication.setRequestBody(requestBody);
    communication.setOperation(GetSocialCommunication.Operation.READ);
    // Bypassing the cache forces a fresh network read, so the expired entry is replaced.
    communication.setPreferCache(false);
    communication.setObserver(new CommunicationObserver(false) {
      @Override
      protected void onComplete(Communication communication) {
        try {
          //the instance of ResourceFactory is required to trigger the cache mechanism but the output is not needed
          ResourceFactory resourceFactory =
              ResourceFactory.class.getConstructor(resourceType.getClass(),
                JsonObject.class).newInstance(resourceType, communication.getResponseBodyAsJSONObject());
          resourceFactory.get(0);
        } catch (Exception e) {
          Log.e(LOG_TAG, e, "ResourceFactory was not able to create instance of %s", resourceType);
        }
      }

      @Override
      protected void onFailure(Communication communication) {
        //DO NOTHING
      }
    });
    return communication;
  }

  /**
   * Any cache access either resets the countdown or restarts the stopped pruner thread. Holding
   * the instance lock keeps a stopping pruner and a restart from interleaving.
   */
  private void checkPruneRestart() {
    synchronized (this) {
      if (pruningCountdown == PRUNING_COUNTDOWN_STOPPED) {
        initializePruning();
      } else {
        pruningCountdown = PRUNING_COUNTDOWN_CYCLES;
      }
    }
  }

  private void initializePruning() {
    Log.d(LOG_TAG, "Pruning Initialising");
    pruningCountdown = PRUNING_COUNTDOWN_CYCLES;
    new Thread() {
      @Override
      public void run() {
        setName("GetSocial Pruner");
        //noinspection InfiniteLoopStatement
        while (true) {
          try {
            for (GetSocialCommunication communication : communications) {
              communication.run();
            }
            Log.d(LOG_TAG, "Pruning: waiting for the next session (" + (ttlPrunerInterval / 1000) + " seconds)");
          } catch (Exception exception) {
            Log.d(LOG_TAG, exception, "Pruning has encountered an error, waiting for the next session (" + (ttlPrunerInterval / 1000) + " seconds)");
          }
          try { // put the pruner to sleep
            // ttlPrunerInterval is in milliseconds, while ttl values are in seconds. An interrupt
            // only cuts the sleep short, and pruning still runs.
            this.sleep(ttlPrunerInterval);
          } catch (InterruptedException interruptedException) {
          }
          prune();
          // has the pruning countdown reached the end already ?
          synchronized (Cache.this) {
            // With 3 cycles and a 10000 ms interval, the pruner stops after about 30 s without any
            // getInstance() call.
            if (--pruningCountdown == 0) {
              pruningCountdown = PRUNING_COUNTDOWN_STOPPED;
              Log.d(LOG_TAG, "Pruning cancelled. Will restart when there is cache activity");
              return;
            }
            Log.d(LOG_TAG, "Pruning rescheduled(" + pruningCountdown + ")");
          }
        }
      }
    }
        .start();
  }
}
