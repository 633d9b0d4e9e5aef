/*
 * Keeps one shared, authenticated WAMP connection to the GetSocial server and runs every remote
 * call, publish and topic subscription through it. connect opens a fresh client, and the client's
 * status stream calls authenticateWamp; that call stores the returned game and user in Cache and
 * Session, then registers the per-user procedure for calls from the server. callRPC, publish and
 * subscribe each queue a one-shot WAMPConnectionListener with connect, so their work runs only
 * after authentication succeeds or fails within the ten-second timeout. currentState is set from
 * status callbacks, lifecycle events and disconnect, and changes are pushed to getConnectionState
 * subscribers. Result listeners for topics and server calls are held weakly and dropped once
 * collected.
 */
package im.getsocial.sdk.core.communication.wamp;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.GetSocialBuildConfig;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.communication.Cache;
import im.getsocial.sdk.core.events.Bus;
import im.getsocial.sdk.core.events.Event;
import im.getsocial.sdk.core.observers.EventObserver;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.AuthGame;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.Internet;
import im.getsocial.sdk.core.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import thirdparty.wamp.jawampa.CallFlags;
import thirdparty.wamp.jawampa.PubSubData;
import thirdparty.wamp.jawampa.PublishFlags;
import thirdparty.wamp.jawampa.Reply;
import thirdparty.wamp.jawampa.Request;
import thirdparty.wamp.jawampa.WampClient;
import thirdparty.wamp.jawampa.WampClientBuilder;
import thirdparty.wamp.jawampa.connection.IWampConnectorProvider;

/**
 * The client which encapsulates the communication with GetSocial WAMP server
 * Holds information about the WAMP status, exposes API for subscribing/calling/publishing events
 * The connection logic encloses in the following steps:
 * 1. Initiate a connection to the WAMP server
 * 2. Authenticate the SDK as a client
 * 3. Register to a predefined topic for RPCs from the server
 */

public class GSWAMPClient {
    private static final String TAG = "GSWAMPClient";
    /**
     * Used twice: as the connect timeout and as the delay before a paused app drops its
     * connection.
     */
    private static final long TIMEOUT_SECONDS = 10;
    /**
     * volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile GSWAMPClient singleton;

    /**
     * Replaced by each fresh connect and set to null by disconnect. Status and auth callbacks
     * compare their own client against this field so that a replaced client is ignored.
     */
    private WampClient wampClient;
    /**
     * Only ever used inside the SHA-1 input in generateAuthSecret; the secret sent to the server
     * holds the hash, not this value.
     */
    private static final String sharedSecret = GetSocial.SHARED_SECRET;

    private Subscriber<? super Request> chatMessageSubscriber;
    /**
     * Created lazily by getConnectionState; emitCurrentState prunes entries that have
     * unsubscribed.
     */
    private ArrayList<Subscriber<? super ConnectionState>> connectionStateSubscribers;

    /**
     * The constructor registers an internet listener, so building the instance once also keeps
     * that registration single.
     */
    public static GSWAMPClient getInstance() {
        if (singleton == null) {
            synchronized (GSWAMPClient.class) {
                if (singleton == null) {
                    singleton = new GSWAMPClient();
                }
            }
        }
        return singleton;
    }

    /**
     * CONNECTED means authenticated, not just an open socket: the status listener sets it only
     * after the "auth" call succeeds.
     */
    public enum ConnectionState {
        CONNECTED,
        DISCONNECTED,
        CONNECTING
    }

    private ConnectionState currentState = ConnectionState.DISCONNECTED;
    /**
     * Weak references, so a caller must keep its own strong reference or its listener stops
     * hearing server calls after collection.
     */
    private ArrayList<WeakReference<WAMPResultListener>> rpcRequestListeners;

    /**
     * Topic to live subscription handle; having an entry is what isSubscribedToTopic checks.
     * Cleared by disconnect.
     */
    private HashMap<String, Subscription> subscriptions = new HashMap<>();
    /**
     * Topic to listeners. disconnect leaves this map alone, so a later subscribe to the same topic
     * makes a new subscription whose events also reach the earlier listeners still alive.
     */
    private HashMap<String, ArrayList<WeakReference<WAMPResultListener>>> subscribers = new HashMap<>();
    private final Internet.OnInternetIsConnectedChangedListener onInternetIsConnectedChangedListener;
    /**
     * One-shot listeners waiting for the outcome of the current attempt; both notify methods empty
     * it.
     */
    private ArrayList<WAMPConnectionListener> connectionListeners = new ArrayList<>();
    /**
     * Registered procedure name to its handle; cleared together with subscriptions.
     */
    private HashMap<String, Subscription> procedures = new HashMap<>();

    /**
     * Regaining connectivity calls connect(null): nothing happens when already connected,
     * otherwise an attempt starts with no listener queued.
     */
    private GSWAMPClient() {
        onInternetIsConnectedChangedListener = new Internet.OnInternetIsConnectedChangedListener() {
            @Override
            public void onInternetIsConnectedChanged(boolean isConnected) {
                if (isConnected) {
                    connect(null);
                }
            }
        };
        Internet.addOnIsConnectedChangedListener(onInternetIsConnectedChangedListener);
    }

    /**
     * Static and single-threaded, so both timeout tasks run one at a time on this thread, never on
     * the main thread.
     */
    private static final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture disconnectFuture;
    private ScheduledFuture disconnectApplicationBackgroundedFuture;
    /**
     * Built once, so repeated connects never add a second Bus observer.
     */
    private EventObserver lifeCycleEventObserver;

    /**
     * Builds a client with the Android connector, the configured base URL and realm "getsocial"
     * but does not open it; connect calls open after the status listener is hooked up.
     */
    private WampClient initWampClient() throws Exception {
        IWampConnectorProvider connectorProvider = new AndroidAsyncWampConnector();
        WampClientBuilder builder = new WampClientBuilder();
        builder.withConnectorProvider(connectorProvider)
                .withUri(GetSocial.WAMP_BASE_URL)
                .withRealm("getsocial");

        return builder.build();
    }

    /**
     * Maps the client's status stream onto currentState. Each state is ignored when it matches
     * currentState, so repeated reports neither emit twice nor start a second authentication.
     */
    private void listenStatusChanges(final WampClient wampClient) {
        wampClient.statusChanged().subscribe(new Observer<WampClient.State>() {

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {
                // Marks the connection down without emitting to getConnectionState subscribers.
                currentState = ConnectionState.DISCONNECTED;
            }

            @Override
            public void onNext(WampClient.State state) {
                // A client that was replaced still reports its asynchronous close and the end of
                // its sign-in; only the current client may change the state or answer listeners.
                if (wampClient != GSWAMPClient.this.wampClient) {
                    return;
                }
                // The transport is up but the app is not yet CONNECTED; that waits for the auth
                // reply below.
                if (state instanceof WampClient.ConnectedState) {
                    if (currentState == ConnectionState.CONNECTED) {
                        return;
                    }
                    authenticateWamp(new WAMPResultListener(true) {
                        @Override
                        public void onSuccess(JsonObject argumentsKw) {
                            if (wampClient != GSWAMPClient.this.wampClient) {
                                return;
                            }
                            // Stops the connect timeout so it can't fail listeners of a connection
                            // that succeeded.
                            cancelDisconnectFuture();
                            currentState = ConnectionState.CONNECTED;
                            emitCurrentState(currentState);

                            // After connecting register the private RPC channel of the current user
                            registerRPCwithWampServer();
                            // Queued listeners hear of success after the registration is
                            // requested, not after the server confirms it.
                            callConnectionListenersOnSuccess();
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            if (wampClient != GSWAMPClient.this.wampClient) {
                                return;
                            }
                            // Queued listeners are told first; disconnect then closes the client
                            // and resets the state to DISCONNECTED.
                            callConnectionListenersOnFailure(errorMessage);
                            disconnect();
                        }
                    });
                } else if (state instanceof WampClient.DisconnectedState) {
                    if (currentState == ConnectionState.DISCONNECTED) {
                        return;
                    }
                    currentState = ConnectionState.DISCONNECTED;
                    Log.d(TAG, "GSWampClient Disonnected");
                    emitCurrentState(currentState);
                } else if (state instanceof WampClient.ConnectingState) {
                    if (currentState == ConnectionState.CONNECTING) {
                        return;
                    }
                    currentState = ConnectionState.CONNECTING;
                    Log.d(TAG, "GSWampClient Connecting");
                    emitCurrentState(currentState);
                }
            }
        });
    }

    /**
     * The observer is created only on the first call, so it keeps the client passed then. Resume
     * and pause events are handled for the whole lifetime of the singleton.
     */
    private void listenLifeCycleChanges(final WampClient wampClient) {
        if (lifeCycleEventObserver == null) {
            lifeCycleEventObserver = new EventObserver(false) {
                @Override
                public void onReceive(Event.Type type, Object details) {
                    switch (type) {
                        case ACTIVITY_ON_RESUME:
                            // Coming back within ten seconds of a pause cancels the pending
                            // background disconnect.
                            cancelDisconnectApplicationBackgroundedFuture();

                            // When not connected, the old client is torn down first so connect
                            // sees DISCONNECTED and builds a new client rather than just queueing
                            // behind a stalled attempt.
                            if (currentState != ConnectionState.CONNECTED) {
                                cancelDisconnectFuture();
                                disconnect();
                                connect(null);
                            }
                            break;
                        case ACTIVITY_ON_PAUSE:
                            cancelDisconnectApplicationBackgroundedFuture();
                            // Pausing gives the app ten seconds before the connection is dropped;
                            // a new pause restarts that window.
                            disconnectApplicationBackgroundedFuture = scheduledExecutorService.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "GSWampClient Disconnecting due to app being in background");
                                    cancelDisconnectApplicationBackgroundedFuture();
                                    cancelDisconnectFuture();
                                    if (currentState == ConnectionState.CONNECTED) {
                                        // Reports the background reason to listeners queued at
                                        // that moment, only when the app was connected.
                                        callConnectionListenersOnFailure("GSWampClient Disconnecting due to app being in background");
                                    }
                                    if (wampClient != null) {
                                        disconnect();
                                    }
                                }
                            }, TIMEOUT_SECONDS, TimeUnit.SECONDS);
                            break;
                    }
                }
            };
            Bus.getInstance().addObserverFor(new Event.Type[]{Event.Type.ACTIVITY_ON_PAUSE, Event.Type.ACTIVITY_ON_RESUME},
                                             lifeCycleEventObserver);
        }
    }

    /**
     * Forgets the local handles without calling unsubscribe on them; listeners in subscribers and
     * rpcRequestListeners are kept.
     */
    private void clearSubscriptions() {
        subscriptions.clear();
        procedures.clear();
    }

    /**
     * Calls the "auth" procedure with keyword arguments _type "client", _guid when a session user
     * exists, _secret from generateAuthSecret, and _attribs with the client version, "user|device"
     * language codes, API version and chat version. The reply's game and user objects are cached
     * and put in Session before the listener hears of success.
     */
    private void authenticateWamp(final WAMPResultListener listener) {
        JsonObject argumentsKw = new JsonObject();
        argumentsKw.addProperty("_type", "client");
        // A first-time client has no user in Session, so no _guid is sent and the server's reply
        // supplies the user.
        if (Session.getInstance().has(Session.Entity.Type.USER)) {
            argumentsKw.addProperty("_guid", Session.getInstance().get(Session.Entity.Type.USER).getGuid());
        }

        String secret = generateAuthSecret(GetSocial.getInstance().getAppId());
        argumentsKw.addProperty("_secret", secret);
        JsonObject attribs = new JsonObject();
        argumentsKw.add("_attribs", attribs);
        attribs.addProperty("CLIENT", "Android " + GetSocial.VERSION);
        attribs.addProperty("LANGUAGES", Localisation.getUserLanguageCode() + '|' + Localisation.getDeviceLanguageCode());
        attribs.addProperty("API_VERSION", GetSocialBuildConfig.API_VERSION);
        attribs.addProperty("V-CHAT", GetSocialBuildConfig.CHAT_VERSION);

        wampClient.call("auth", EnumSet.of(CallFlags.DiscloseMe), null, argumentsKw)
                  .subscribe(new Action1<Reply>() {
                      @Override
                      public void call(Reply reply) {
                          try {
                              JsonObject wampResponse = reply.keywordArguments();
                              // Saving the auth game and user objects
                              JsonObject gameResponse = wampResponse.getAsJsonObject("response").getAsJsonObject("data")
                                                                    .getAsJsonObject("game");
                              JsonObject userResponse = wampResponse.getAsJsonObject("response").getAsJsonObject("data")
                                                                    .getAsJsonObject("user");

                              // The guid sits deeper than the object itself:
                              // game.data.game.data.guid, and the same shape for the user.
                              String gameGuid = gameResponse.getAsJsonObject("data").getAsJsonObject("game")
                                                            .getAsJsonObject("data").get("guid").getAsString();
                              String userGuid = userResponse.getAsJsonObject("data").getAsJsonObject("user")
                                                            .getAsJsonObject("data").get("guid").getAsString();
                              // The added uri becomes part of the cached JSON and also forms the
                              // cache key after GetSocial.API, for example
                              // "games/<guid>/for_session".
                              gameResponse.addProperty("uri", "games/" + gameGuid + "/for_session");
                              userResponse.addProperty("uri", "users/" + userGuid + "/for_session");
                              // Overwrite the previous cache for game and user
                              Cache.getInstance()
                                   .cache(GetSocial.API + gameResponse.get("uri").getAsString(), null,
                                          gameResponse.toString().getBytes());

                              // The first resource parsed from the game JSON becomes the APP
                              // entry, keyed by its guid.
                              final AuthGame game = new ResourceFactory<>(AuthGame.class, gameResponse).get(0);
                              Session.getInstance().put(Session.Entity.Type.APP, game.getGuid(), game.getGuid(), game);

                              Cache.getInstance()
                                   .cache(GetSocial.API + userResponse.get("uri").getAsString(), null,
                                          userResponse.toString().getBytes());
                              final InternalUser user = new ResourceFactory<>(InternalUser.class, userResponse).get(0);
                              // The user secret stored in Session is the third field of the
                              // _secret sent, so a newly generated secret is kept with the user
                              // for later authentications.
                              Session.getInstance()
                                     .put(Session.Entity.Type.USER, user.getGuid(),
                                          getUserSecretFromAuthSecret(argumentsKw.get("_secret").getAsString()), user);

                              Log.d(TAG, "GSWampClient Connected");

                              listener.onSuccess(wampResponse);
                          } catch (JsonParseException | ParsingException e) {
                              listener.onFailure(e.getMessage());
                          }
                      }
                  }, new Action1<Throwable>() {
                      @Override
                      public void call(Throwable throwable) {
                          listener.onFailure(throwable.getMessage());
                      }
                  });
    }

    /**
     * Cancels with interruption allowed and clears the field so a later schedule starts clean.
     */
    private void cancelDisconnectFuture() {
        if (disconnectFuture != null) {
            disconnectFuture.cancel(true);
            disconnectFuture = null;
        }
    }

    private void cancelDisconnectApplicationBackgroundedFuture() {
        if (disconnectApplicationBackgroundedFuture != null) {
            disconnectApplicationBackgroundedFuture.cancel(true);
            disconnectApplicationBackgroundedFuture = null;
        }
    }

    /**
     * Returns "sha1:appId:userSecret", where the hash covers "appId:userSecret:sharedSecret". The
     * user secret is the session user's when one exists, otherwise "<unix seconds>-<random>". With
     * app id A and user secret S, the result is sha1("A:S:" + sharedSecret) + ":A:S".
     */
    private String generateAuthSecret(String appId) {
        String userSecret;
        if (Session.getInstance().get(Session.Entity.Type.USER) != null) {
            userSecret = Session.getInstance().get(Session.Entity.Type.USER).getSecret();
        } else {
            // Turning the UUID's dashes into 'z' leaves the dash after the timestamp as the only
            // dash. The result has no colon, so the three-field split in
            // getUserSecretFromAuthSecret finds it.
            String randomString = UUID.randomUUID().toString().replace('-', 'z');
            String timestamp = Long.toString((new Date().getTime()) / 1000);
            userSecret = String.format("%s-%s", timestamp, randomString);
        }
        String sha1Part = Utilities.sha1(String.format("%s:%s:%s", appId, userSecret, sharedSecret));
        return String.format("%s:%s:%s", sha1Part, appId, userSecret);

    }

    /**
     * Takes the last of exactly three colon-separated fields; a user secret that contains a colon
     * gives more fields and returns null.
     */
    private String getUserSecretFromAuthSecret(String authSecret) {
        String[] parts = authSecret.split(":");
        if (parts.length == 3) {
            return parts[2];
        }
        return null;
    }

    /**
     * Synchronized with disconnect and the listener notifiers. When CONNECTED, the listener is
     * answered at once, posted to main when it asks for that. When DISCONNECTED, the listener is
     * queued and a new client is built, hooked up and opened. When CONNECTING, the listener is
     * only queued. In the last two cases the timeout is restarted.
     */
    public synchronized void connect(final WAMPConnectionListener listener) {
        if (currentState == ConnectionState.CONNECTED) {
            if (listener != null) {
                if (listener.isListenOnMainThread()) {
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess();
                        }
                    });
                } else {
                    listener.onSuccess();
                }
            }
            return;
        }

        if (currentState == ConnectionState.DISCONNECTED || currentState == ConnectionState.CONNECTING) {
            if (listener != null) {
                connectionListeners.add(listener);
            }

            if (currentState == ConnectionState.DISCONNECTED) {
                try {
                    // Closes any leftover client and clears its handles; the call is reentrant
                    // because it uses the same monitor.
                    disconnect();
                    wampClient = initWampClient();
                    listenStatusChanges(wampClient);
                    listenLifeCycleChanges(wampClient);

                    wampClient.open();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "Cannot create wamp client");
                }
            }

            // The timer restarts on every call while not connected: connect at 0 s and again at 4
            // s while connecting means the timeout fires at 14 s.
            cancelDisconnectFuture();
            disconnectFuture = scheduledExecutorService.schedule(new Runnable() {
                @Override
                public void run() {
                    // Runs on the scheduler thread; an attempt not authenticated by then is
                    // closed, and every queued listener gets "Connection timeout".
                    cancelDisconnectFuture();
                    if (currentState != ConnectionState.CONNECTED) {
                        if (wampClient != null) {
                            disconnect();
                        }
                        callConnectionListenersOnFailure("Connection timeout");
                    }
                }
            }, TIMEOUT_SECONDS, TimeUnit.SECONDS);
        }
    }

    /**
     * Duplicates are allowed, and each one is called once per incoming server call.
     */
    public void addWampRPCRequestListener(final WAMPResultListener listener) {
        if (rpcRequestListeners == null) {
            rpcRequestListeners = new ArrayList<>();
        }
        rpcRequestListeners.add(new WeakReference<WAMPResultListener>(listener));
    }

    /**
     * Matches by identity, and drops every entry that refers to the same listener object.
     */
    public void removeWampRPCRequestListener(WAMPResultListener listener) {
        if (rpcRequestListeners == null) {
            return;
        }
        Iterator<WeakReference<WAMPResultListener>> iterator = rpcRequestListeners.iterator();
        while (iterator.hasNext()) {
            WeakReference<WAMPResultListener> weakListener = iterator.next();
            if (weakListener.get() != null && weakListener.get() == listener) {
                iterator.remove();
            }
        }
    }

    /**
     * Iterates a copy, so removing collected references from the original list inside the loop
     * can't throw ConcurrentModificationException. Listeners that want the main thread are posted
     * there; the others run inline on the calling thread.
     */
    private void callWampResultListenersOnSuccess(final JsonObject argumentsKw,
                                                  ArrayList<WeakReference<WAMPResultListener>> allListeners) {
        if (allListeners == null) {
            return;
        }
        ArrayList<WeakReference<WAMPResultListener>> clonedReferences = new ArrayList<>(allListeners);
        for (WeakReference<WAMPResultListener> wampListenerWeakReference : clonedReferences) {
            final WAMPResultListener listener = wampListenerWeakReference.get();
            if (listener != null) {
                if (listener.isListenOnMainThread()) {
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(argumentsKw);
                        }
                    });
                } else {
                    listener.onSuccess(argumentsKw);
                }
            } else {
                allListeners.remove(wampListenerWeakReference);
            }
        }
    }

    /**
     * Same fan-out and pruning as the success path, passing the error message instead.
     */
    private void callWampResultListenersOnFailure(final String errorMessage,
                                                  ArrayList<WeakReference<WAMPResultListener>> allListeners) {
        if (allListeners == null) {
            return;
        }

        ArrayList<WeakReference<WAMPResultListener>> clonedReferences = new ArrayList<>(allListeners);
        for (WeakReference<WAMPResultListener> wampListenerWeakReference : clonedReferences) {
            final WAMPResultListener listener = wampListenerWeakReference.get();
            if (listener != null) {
                if (listener.isListenOnMainThread()) {
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(errorMessage);
                        }
                    });
                } else {
                    listener.onFailure(errorMessage);
                }
            } else {
                allListeners.remove(wampListenerWeakReference);
            }
        }
    }

    private synchronized void callConnectionListenersOnSuccess() {
        // Synchronised with connect and disconnect, which run on other threads: the main thread,
        // and the threads replies arrive on.
        // Callbacks for listeners that don't ask for the main thread run inline. Clearing the list
        // afterwards gives each queued listener exactly one outcome.
        for (final WAMPConnectionListener listener : connectionListeners) {
            if (listener.isListenOnMainThread()) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess();
                    }
                });
            } else {
                listener.onSuccess();
            }
        }

        connectionListeners.clear();
    }

    private synchronized void callConnectionListenersOnFailure(final String errorMessage) {
        // A listener that tries again at once queues itself for the next attempt, so the list is
        // emptied before any listener is called.
        ArrayList<WAMPConnectionListener> listeners = new ArrayList<>(connectionListeners);
        connectionListeners.clear();
        for (final WAMPConnectionListener listener : listeners) {
            if (listener.isListenOnMainThread()) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(errorMessage);
                    }
                });
            } else {
                listener.onFailure(errorMessage);
            }
        }
    }

    /**
     * Posts to the main looper and returns at once, so the callback runs after the caller's
     * current work.
     */
    private void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * True only after authentication, not merely when a socket is open.
     */
    public boolean isConnected() {
        return currentState == ConnectionState.CONNECTED;
    }

    /**
     * Sets the client to null, so later callbacks from the old client fail the identity checks. It
     * sets DISCONNECTED directly and does not emit to getConnectionState subscribers itself.
     */
    public synchronized void disconnect() {
        if (wampClient != null) {
            wampClient.close().subscribe();
        }

        clearSubscriptions();
        wampClient = null;
        currentState = ConnectionState.DISCONNECTED;
    }

    /**
     * True only when a live handle is stored for the topic; a null or empty topic is never
     * subscribed.
     */
    public boolean isSubscribedToTopic(String topic) {
        if (!TextUtils.isEmpty(topic) && subscriptions.containsKey(topic)) {
            return true;
        }
        return false;
    }

    /**
     * The listener must not be null, because its thread preference is read first. The call waits
     * for the connection, and its reply is moved to the main thread when the listener asks for
     * that. The listener gets the reply's keyword arguments, or the connection or call error.
     */
    public void callRPC(final String procedure, final JsonObject argumentsKw, final WAMPResultListener listener) {
        connect(new WAMPConnectionListener(listener.isListenOnMainThread()) {
            @Override
            public void onSuccess() {
                // Reads the field at callback time, which is the client that has just
                // authenticated.
                Observable<Reply> observable = GSWAMPClient.this.wampClient
                        .call(procedure, EnumSet.of(CallFlags.DiscloseMe), null, argumentsKw);
                if (listener.isListenOnMainThread()) {
                    observable = observable.observeOn(AndroidSchedulers.mainThread());
                }
                observable
                        .subscribe(new Observer<Reply>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable throwable) {
                                listener.onFailure(throwable.getMessage());
                            }

                            @Override
                            public void onNext(Reply reply) {
                                listener.onSuccess(reply.keywordArguments());
                            }
                        });
            }

            @Override
            public void onFailure(String errorMessage) {
                listener.onFailure(errorMessage);
            }
        });
    }

    /**
     * Defaults to excludeMe false, so the publisher also receives its own event if it is
     * subscribed to the topic.
     */
    public void publish(String topic, JsonObject argumentsKw, final WAMPResultListener listener) {
        publish(topic, argumentsKw, listener, false);
    }

    public void publish(final String topic, final JsonObject argumentsKw, final WAMPResultListener listener, final boolean excludeMe) {
        connect(new WAMPConnectionListener(listener.isListenOnMainThread()) {
            @Override
            public void onSuccess() {
                Observable<Long> observable;
                if (excludeMe) {
                    // With no flags the router's default applies, and under WAMP that default
                    // leaves the publisher out.
                    observable = wampClient.publish(topic, null, null, argumentsKw);
                } else {
                    observable = wampClient.publish(topic, EnumSet.of(PublishFlags.DontExcludeMe), null, argumentsKw);
                }

                if (listener.isListenOnMainThread()) {
                    observable = observable.observeOn(AndroidSchedulers.mainThread());
                }

                observable.subscribe(new Observer<Long>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        listener.onFailure(throwable.getMessage());
                    }

                    @Override
                    public void onNext(Long aLong) {
                        // A publish carries no payload back, so success is reported with null.
                        listener.onSuccess(null);
                    }
                });
            }

            @Override
            public void onFailure(String errorMessage) {
                listener.onFailure(errorMessage);
            }
        });
    }

    /**
     * The listener is recorded before any network work, so it hears events even when the topic
     * already has a live subscription. It hears only events and failures, never a separate
     * confirmation.
     */
    public void subscribe(final String topic, final WAMPResultListener listener) {
        // Keep the listener so it gets all notifications of the topic once subscribed
        ArrayList<WeakReference<WAMPResultListener>> allListeners = subscribers.get(topic);
        if (allListeners == null) {
            allListeners = new ArrayList<>();
        }
        allListeners.add(new WeakReference<WAMPResultListener>(listener));
        subscribers.put(topic, allListeners);

        // A subscribe while the topic is already live stops here; its listener was added above.
        if (!isSubscribedToTopic(topic)) {
            connect(new WAMPConnectionListener(listener.isListenOnMainThread()) {
                @Override
                public void onSuccess() {
                    // Another subscribe to the topic queued before the connection may have made
                    // the subscription already; its events reach this listener too.
                    if (isSubscribedToTopic(topic)) {
                        return;
                    }
                    Observable<PubSubData> observable = wampClient.makeSubscription(topic);
                    // Events always arrive on the main thread; listeners that ask for the main
                    // thread are then posted once more through runOnMain.
                    observable = observable.observeOn(AndroidSchedulers.mainThread());
                    Subscription sub = observable
                            .subscribe(new Observer<PubSubData>() {
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    // Every listener of the topic is told of the error, and the
                                    // handle is dropped so that the next subscribe creates a new
                                    // one; the listener list stays.
                                    callWampResultListenersOnFailure(throwable.getMessage(),
                                                                     GSWAMPClient.this.subscribers.get(topic));
                                    subscriptions.remove(topic);
                                }

                                @Override
                                public void onNext(PubSubData pubSubData) {
                                    callWampResultListenersOnSuccess(pubSubData.keywordArguments(),
                                                                     GSWAMPClient.this.subscribers.get(topic));
                                }
                            });
                    // Stored after subscribing; the check at the top of onSuccess depends on this
                    // entry.
                    subscriptions.put(topic, sub);
                }

                @Override
                public void onFailure(final String errorMessage) {
                    // Only this caller hears of the connection failure; its weak reference stays
                    // in subscribers for any later subscription.
                    if (listener.isListenOnMainThread()) {
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(errorMessage);
                            }
                        });
                    } else {
                        listener.onFailure(errorMessage);
                    }
                }
            });
        }
    }

    /**
     * Drops the handle and every listener of the topic, so all callers stop getting its events,
     * not just the one calling.
     */
    public void unsubscribe(String topic) {
        Subscription sub = subscriptions.get(topic);
        if (sub != null) {
            sub.unsubscribe();
            subscriptions.remove(topic);
        }
        subscribers.remove(topic);
    }

    /**
     * Registers "pri/subscriber/<user guid>" and passes each incoming request's keyword arguments
     * to rpcRequestListeners. A session user must exist, which authentication ensures.
     */
    private void registerRPCwithWampServer() {
        // The channel for receiving RPCs from the server
        final String procedure = String.format("pri/subscriber/%s", Session.getInstance()
                                                                           .get(Session.Entity.Type.USER)
                                                                           .getGuid());
        Subscription sub = wampClient.registerProcedure(procedure)
                                     .subscribe(new Action1<Request>() {
                                         @Override
                                         public void call(Request request) {
                                             callWampResultListenersOnSuccess(request.keywordArguments(),
                                                                              rpcRequestListeners);
                                         }
                                     }, new Action1<Throwable>() {
                                         @Override
                                         public void call(Throwable t) {
                                             callWampResultListenersOnFailure(t.getMessage(),
                                                                              rpcRequestListeners);
                                             // Dropping the handle after an error keeps procedures
                                             // limited to live registrations.
                                             procedures.remove(procedure);
                                         }
                                     });

        procedures.put(procedure, sub);
    }

    /**
     * Calls onNext on the caller's thread, here the status-callback thread. Subscribers found
     * unsubscribed are removed while iterating.
     */
    private void emitCurrentState(ConnectionState state) {
        if (connectionStateSubscribers == null) {
            return;
        }

        Iterator<Subscriber<? super ConnectionState>> iterator = connectionStateSubscribers.iterator();
        while (iterator.hasNext()) {
            Subscriber<? super ConnectionState> connectionStateSubscriber = iterator.next();
            if (!connectionStateSubscriber.isUnsubscribed()) {
                connectionStateSubscriber.onNext(state);
            } else {
                iterator.remove();
            }
        }
    }

    /**
     * Each subscription is added to the list and sees only changes after it subscribes; the
     * current state is not replayed, and the stream never completes.
     */
    public Observable<ConnectionState> getConnectionState() {
        return Observable.create(new Observable.OnSubscribe<ConnectionState>() {
            @Override
            public void call(Subscriber<? super ConnectionState> subscriber) {
                if (connectionStateSubscribers == null) {
                    connectionStateSubscribers = new ArrayList<>();
                }
                connectionStateSubscribers.add(subscriber);
            }
        });
    }
}
