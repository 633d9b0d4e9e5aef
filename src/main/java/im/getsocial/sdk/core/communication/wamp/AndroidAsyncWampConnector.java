/*
 * Adapts the AndroidAsync WebSocket client to the jawampa connector interfaces so that a WAMP
 * client can run over a WebSocket using JSON serialization. The connector's connect call starts an
 * asynchronous WebSocket handshake and at once returns a handle that can cancel it. When the
 * handshake finishes, the callback either reports the failure to the pending-connection listener
 * or wires the close, text and binary callbacks to the connection listener and then hands over a
 * connection object through connectSucceeded. Incoming frames are parsed as JSON arrays into WAMP
 * messages, and outgoing messages are serialized with the shared Gson instance and sent as text
 * frames. createScheduler supplies a scheduler with one thread.
 */
package im.getsocial.sdk.core.communication.wamp;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParseException;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.net.URI;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import thirdparty.wamp.jawampa.WampError;
import thirdparty.wamp.jawampa.WampMessages;
import thirdparty.wamp.jawampa.WampSerialization;
import thirdparty.wamp.jawampa.connection.IPendingWampConnection;
import thirdparty.wamp.jawampa.connection.IPendingWampConnectionListener;
import thirdparty.wamp.jawampa.connection.IWampClientConnectionConfig;
import thirdparty.wamp.jawampa.connection.IWampConnection;
import thirdparty.wamp.jawampa.connection.IWampConnectionListener;
import thirdparty.wamp.jawampa.connection.IWampConnectionPromise;
import thirdparty.wamp.jawampa.connection.IWampConnector;
import thirdparty.wamp.jawampa.connection.IWampConnectorProvider;

public class AndroidAsyncWampConnector implements IWampConnectorProvider {

    private static final String TAG = AndroidAsyncWampConnector.class.getSimpleName();
    private static final boolean DEBUG_CONNECTION_LOG = false;
    private static final boolean DEBUG_CONNECTION_LOG_INTERNAL = false;

    @Override
    public IWampConnector createConnector(final URI uri, IWampClientConnectionConfig configuration, List<WampSerialization> serializations) throws Exception {
        return new IWampConnector() {

            @Override
            public IPendingWampConnection connect(ScheduledExecutorService scheduler, final IPendingWampConnectionListener connectListener, final IWampConnectionListener connectionListener) {

                // The shared default client is used, and the subprotocol requested is the string
                // form of WampSerialization.Json. The callback below runs once, when the handshake
                // either completes or fails.
                final Future<WebSocket> connectFuture = AsyncHttpClient.getDefaultInstance().websocket(uri.toString(), WampSerialization.Json.toString(),
                        new AsyncHttpClient.WebSocketConnectCallback() {

                            @Override
                            public void onCompleted(Exception ex, final WebSocket webSocket) {
                                // On failure the error is logged, connectFailed is reported and
                                // the method returns, so no callbacks are set on the socket and
                                // connectSucceeded is never called.
                                if (ex != null) {
                                    Log.e(TAG, ex.getMessage());
                                    connectListener.connectFailed(ex);
                                    return;
                                }

                                // The exception passed to this callback is ignored, so both clean
                                // and error closes reach the listener the same way, as
                                // transportClosed.
                                webSocket.setClosedCallback(new CompletedCallback() {

                                    @Override
                                    public void onCompleted(Exception e) {
                                        connectionListener.transportClosed();
                                    }
                                });

                                // A text frame must hold a JSON array such as [type, ...] to
                                // become a WAMP message. A JSON parse failure, a WampError or a
                                // ParsingException is reported through transportError and logged.
                                // The frame is then dropped, and nothing here closes the socket.
                                webSocket.setStringCallback(new WebSocket.StringCallback() {
                                    @Override
                                    public void onStringAvailable(String inputString) {

                                        try {
                                            final JsonArray arrayNode = GsonHelper.parse(inputString).getAsJsonArray();
                                            final WampMessages.WampMessage msg = WampMessages.WampMessage.fromObjectArray(arrayNode);
                                            connectionListener.messageReceived(msg);

                                        } catch (JsonParseException e) {
                                            connectionListener.transportError(e);
                                            Log.e(TAG, e.getMessage());

                                        } catch (WampError wampError) {
                                            connectionListener.transportError(wampError);
                                            Log.e(TAG, wampError.getMessage());
                                        } catch (ParsingException e) {
                                            connectionListener.transportError(e);
                                            Log.e(TAG, e.getMessage());
                                        }
                                    }
                                });
                                webSocket.setDataCallback(new DataCallback() {
                                    @Override
                                    public void onDataAvailable(DataEmitter emitter, ByteBufferList byteBufferList) {
                                        // All buffered chunks are joined into one array so that a
                                        // message split across buffers is parsed as a whole.
                                        final byte[] bytes = byteBufferList.getAllByteArray();

                                        try {
                                            // The bytes are decoded with the platform default
                                            // charset. Parsing and error handling then follow the
                                            // text-frame path.
                                            final String inputString = new String(bytes);

                                            final JsonArray arrayNode = GsonHelper.parse(inputString).getAsJsonArray();
                                            final WampMessages.WampMessage msg = WampMessages.WampMessage.fromObjectArray(arrayNode);
                                            connectionListener.messageReceived(msg);
                                        } catch (JsonParseException e) {
                                            connectionListener.transportError(e);
                                            Log.e(TAG, e.getMessage());

                                        } catch (WampError wampError) {
                                            connectionListener.transportError(wampError);
                                            Log.e(TAG, wampError.getMessage());
                                        } catch (ParsingException e) {
                                            connectionListener.transportError(e);
                                            Log.e(TAG, e.getMessage());
                                        }

                                        // The buffers go back for reuse only after parsing. This
                                        // line runs after every caught exception as well, because
                                        // the catch blocks do not rethrow.
                                        byteBufferList.recycle();
                                    }
                                });

                                // The frame and close callbacks are already installed at this
                                // point, before the connection is handed to connectListener.
                                final IWampConnection connection = new IWampConnection() {

                                    @Override
                                    public WampSerialization serialization() {
                                        return WampSerialization.Json;
                                    }

                                    // Returning false reports that writes need not be issued one
                                    // at a time, waiting for each to finish.
                                    @Override
                                    public boolean isSingleWriteOnly() {
                                        return false;
                                    }

                                    @Override
                                    public void sendMessage(WampMessages.WampMessage message, final IWampConnectionPromise<Void> connectionPromise) {

                                        try {
                                            // The message becomes a JSON array through the shared
                                            // Gson instance and is sent as a single text frame.
                                            Gson gson = GsonHelper.getGson();
                                            JsonArray node = message.toObjectArray(gson);
                                            webSocket.send(gson.toJson(node));
                                            // The promise is fulfilled as soon as send returns,
                                            // without any confirmation from the socket. An
                                            // exception from serialization or sending rejects the
                                            // promise instead.
                                            connectionPromise.fulfill(null);
                                        } catch (Exception e) {
                                            connectionPromise.reject(e);
                                        }
                                    }

                                    @Override
                                    public void close(boolean sendRemaining, final IWampConnectionPromise<Void> connectionPromise) {

                                        // The sendRemaining flag is ignored, and the promise is
                                        // fulfilled right after close is called. The listener's
                                        // transportClosed notification comes separately, through
                                        // the closed callback set above.
                                        webSocket.close();
                                        connectionPromise.fulfill(null);
                                    }
                                };
                                connectListener.connectSucceeded(connection);
                            }
                        });


                // This handle is returned before the handshake has finished. Cancelling passes
                // false, so a running task is not interrupted.
                IPendingWampConnection pendingWampConnection = new IPendingWampConnection() {
                    @Override
                    public void cancelConnect() {
                        connectFuture.cancel(false);
                    }
                };

                return pendingWampConnection;
            }
        };
    }

    @Override
    public ScheduledExecutorService createScheduler() {
        // The pool has one thread, so the tasks scheduled on it run one after another.
        return Executors.newScheduledThreadPool(1);
    }
}
