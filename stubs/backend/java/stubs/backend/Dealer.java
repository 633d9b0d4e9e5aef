// A small in-memory replacement for the SDK's backend (WAMP router + API), used by tests and the example.
// This file is its WAMP side: a WebSocket server (subprotocol wamp.2.json) that answers every message
// itself and hands CALLs to Backend.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

/**
 * WAMP dealer and broker that answers CALLs itself (no callees), one Session per socket.
 */
class Dealer extends WebSocketServer {

    static final int HELLO = 1, WELCOME = 2, GOODBYE = 6, ERROR = 8, PUBLISH = 16, SUBSCRIBE = 32,
            SUBSCRIBED = 33, UNSUBSCRIBE = 34, UNSUBSCRIBED = 35, EVENT = 36, CALL = 48, RESULT = 50,
            REGISTER = 64, REGISTERED = 65, UNREGISTER = 66, UNREGISTERED = 67;

    /** State of one WebSocket: its WAMP session and the user that called auth on it. */
    static class Session {
        final long id = newId();
        Store.User user;
        Store.App app;
        final Map<Long, String> subscriptions = new ConcurrentHashMap<>();
        final Map<Long, String> registrations = new ConcurrentHashMap<>();
    }

    private static final ScheduledExecutorService FLUSHER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Dealer flush");
        thread.setDaemon(true);
        return thread;
    });

    private final Backend backend;
    private final CountDownLatch started = new CountDownLatch(1);

    Dealer(Backend backend) {
        super(new InetSocketAddress("127.0.0.1", 0), Collections.<Draft>singletonList(
                new Draft_6455(Collections.emptyList(), Collections.<IProtocol>singletonList(new Protocol("wamp.2.json")))));
        this.backend = backend;
        setReuseAddr(true);
    }

    void startAndWait() throws InterruptedException {
        start();
        started.await();
    }

    static long newId() {
        return ThreadLocalRandom.current().nextLong(1, 1L << 53);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Session());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        Session session = conn.getAttachment();
        JsonArray msg = JsonParser.parseString(text).getAsJsonArray();
        long reqId = msg.size() > 1 && msg.get(1).isJsonPrimitive() && msg.get(1).getAsJsonPrimitive().isNumber()
                ? msg.get(1).getAsLong() : 0;
        switch (msg.get(0).getAsInt()) {
            case HELLO: {
                JsonObject roles = new JsonObject();
                roles.add("dealer", new JsonObject());
                roles.add("broker", new JsonObject());
                JsonObject details = new JsonObject();
                details.add("roles", roles);
                send(conn, WELCOME, session.id, details);
                break;
            }
            case CALL: {
                String procedure = msg.get(3).getAsString();
                JsonObject kwargs = msg.size() > 5 && msg.get(5).isJsonObject() ? msg.get(5).getAsJsonObject() : new JsonObject();
                try {
                    send(conn, RESULT, reqId, new JsonObject(), new JsonArray(), backend.call(session, procedure, kwargs));
                } catch (Backend.WampException e) {
                    send(conn, ERROR, CALL, reqId, new JsonObject(), e.getMessage(), new JsonArray(), new JsonObject());
                }
                break;
            }
            // The registration is only recorded, and no CALL is ever passed to the registering
            // session as an INVOCATION; a WAMP dealer hands calls of a registered procedure to its
            // callee, but here Backend answers every CALL.
            case REGISTER: {
                long regId = newId();
                session.registrations.put(regId, msg.get(3).getAsString());
                send(conn, REGISTERED, reqId, regId);
                break;
            }
            // An unknown registration id is confirmed too, where a WAMP router answers ERROR
            // wamp.error.no_such_registration; UNSUBSCRIBE below likewise confirms an unknown id
            // that a router answers with wamp.error.no_such_subscription.
            case UNREGISTER:
                session.registrations.remove(msg.get(2).getAsLong());
                send(conn, UNREGISTERED, reqId);
                break;
            case SUBSCRIBE: {
                // Each SUBSCRIBE gets a fresh id, so a session that subscribes twice to one topic
                // receives each EVENT twice; a WAMP broker gives back the existing subscription id
                // instead.
                long subId = newId();
                session.subscriptions.put(subId, msg.get(3).getAsString());
                send(conn, SUBSCRIBED, reqId, subId);
                break;
            }
            case UNSUBSCRIBE:
                session.subscriptions.remove(msg.get(2).getAsLong());
                send(conn, UNSUBSCRIBED, reqId);
                break;
            // No PUBLISHED is ever sent, even when the options ask for acknowledge, which a WAMP
            // broker answers with PUBLISHED.
            case PUBLISH:
                publish(conn, msg);
                break;
            case GOODBYE:
                send(conn, GOODBYE, new JsonObject(), "wamp.close.goodbye_and_out");
                conn.close();
                break;
            default:
                break;
        }
    }

    /** EVENT to every subscriber of the topic; the publisher only with exclude_me=false. */
    private void publish(WebSocket publisher, JsonArray msg) {
        JsonObject options = msg.get(2).getAsJsonObject();
        String topic = msg.get(3).getAsString();
        JsonElement args = msg.size() > 4 ? msg.get(4) : new JsonArray();
        JsonElement kwargs = msg.size() > 5 ? msg.get(5) : new JsonObject();
        boolean excludeMe = !options.has("exclude_me") || options.get("exclude_me").getAsBoolean();
        long pubId = newId();
        for (WebSocket conn : getConnections()) {
            Session session = conn.getAttachment();
            if (session == null || (conn == publisher && excludeMe)) {
                continue;
            }
            for (Map.Entry<Long, String> subscription : session.subscriptions.entrySet()) {
                if (subscription.getValue().equals(topic)) {
                    send(conn, EVENT, subscription.getKey(), pubId, new JsonObject(), args, kwargs);
                }
            }
        }
    }

    private void send(WebSocket conn, Object... parts) {
        JsonArray msg = new JsonArray();
        for (Object part : parts) {
            if (part instanceof JsonElement) {
                msg.add((JsonElement) part);
            } else if (part instanceof Number) {
                msg.add((Number) part);
            } else {
                msg.add((String) part);
            }
        }
        if (conn.isOpen()) {
            conn.send(msg.toString());
            flush(conn);
        }
    }

    /**
     * Java-WebSocket's selector thread can drop the write interest a send from a worker thread sets
     * (it resets the key to reading right after finding the queue empty), leaving the frame queued
     * for good. Asking again until the queue is empty sends it.
     */
    private void flush(WebSocket conn) {
        FLUSHER.schedule(() -> {
            if (conn.isOpen() && conn.hasBufferedData()) {
                onWriteDemand(conn);
                flush(conn);
            }
        }, 20, TimeUnit.MILLISECONDS);
    }
}
