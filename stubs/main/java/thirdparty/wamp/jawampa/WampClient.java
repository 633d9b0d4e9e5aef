// Stand-in for the Gson fork of jawampa's WampClient (that fork is not served): a facade over
// ws.wamp.jawampa.WampClient that takes and gives Gson trees instead of Jackson ones.
package thirdparty.wamp.jawampa;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.EnumSet;

import rx.Observable;
import thirdparty.wamp.jawampa.internal.Json;

/**
 * A WAMP client session, created by WampClientBuilder.
 */
public class WampClient {

    /** The state of the session, as emitted by statusChanged(). */
    public interface State {
    }

    public static class ConnectedState implements State {
    }

    public static class ConnectingState implements State {
    }

    public static class DisconnectedState implements State {
    }

    private final ws.wamp.jawampa.WampClient core;

    WampClient(ws.wamp.jawampa.WampClient core) {
        this.core = core;
    }

    /**
     * Emits the current state at once and then every change.
     */
    public Observable<State> statusChanged() {
        return core.statusChanged().map(WampClient::toState);
    }

    public void open() {
        core.open();
    }

    /**
     * Starts closing the session at once; the result completes when the session has ended.
     */
    public Observable<Void> close() {
        return core.close();
    }

    public Observable<Reply> call(String procedure, EnumSet<CallFlags> flags, JsonArray arguments, JsonObject argumentsKw) {
        // Only the reply's keyword arguments are kept; the positional arguments that jawampa's
        // Reply also carries are dropped.
        return core.call(procedure, toCore(flags, ws.wamp.jawampa.CallFlags.class),
                         Json.toJackson(arguments), Json.toJackson(argumentsKw))
                   .map(reply -> new Reply(Json.toGson(reply.keywordArguments())));
    }

    /**
     * Publishes an event; flags may be null. The result emits 0 at once, since no
     * acknowledgement is requested.
     */
    public Observable<Long> publish(String topic, EnumSet<PublishFlags> flags, JsonArray arguments, JsonObject argumentsKw) {
        return core.publish(topic, toCore(flags, ws.wamp.jawampa.PublishFlags.class),
                            Json.toJackson(arguments), Json.toJackson(argumentsKw));
    }

    public Observable<PubSubData> makeSubscription(String topic) {
        return core.makeSubscription(topic).map(event -> new PubSubData(Json.toGson(event.keywordArguments())));
    }

    public Observable<Request> registerProcedure(String procedure) {
        return core.registerProcedure(procedure).map(request -> new Request(Json.toGson(request.keywordArguments())));
    }

    /**
     * Each core state becomes a new empty shim state, so the session id of jawampa's
     * ConnectedState and the disconnect reason of its DisconnectedState are lost, and any other
     * core state counts as disconnected.
     */
    private static State toState(ws.wamp.jawampa.WampClient.State state) {
        if (state instanceof ws.wamp.jawampa.WampClient.ConnectedState) {
            return new ConnectedState();
        }
        if (state instanceof ws.wamp.jawampa.WampClient.ConnectingState) {
            return new ConnectingState();
        }
        return new DisconnectedState();
    }

    /** Maps flags onto the jawampa-core enum constants of the same name; null stays null. */
    private static <F extends Enum<F>, C extends Enum<C>> EnumSet<C> toCore(EnumSet<F> flags, Class<C> coreType) {
        if (flags == null) {
            return null;
        }
        final EnumSet<C> result = EnumSet.noneOf(coreType);
        for (F flag : flags) {
            result.add(Enum.valueOf(coreType, flag.name()));
        }
        return result;
    }
}
