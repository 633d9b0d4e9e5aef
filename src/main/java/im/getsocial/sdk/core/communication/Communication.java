package im.getsocial.sdk.core.communication;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.communication.wamp.WAMPResultListener;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Internet;
import im.getsocial.sdk.core.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for requests to REST API endpoints or WAMP RPC endpoints.
 * <p>
 * A Communication can be created, configured, and started. Requests are sent either over HTTP or, if flagged as a
 * WAMP request, as a WAMP RPC call. Responses to GET requests can be read from and written to the {@link Cache}.
 * <p>
 * The URL is returned by {@link #getUrl()}, which subclasses implement.
 */
public abstract class Communication implements Runnable
{
    // MARK: Public enums

    /**
     * Enumerates the HTTP methods for a request.
     */
    public enum Method
    {
        /**
         * GET is the default method.
         */
        GET,
        POST,
        PUT,
        DELETE
    }

    // MARK: Private static

    /** Keeps track of the number of Communication nodes created. Assists with debugging.*/
    private static int count = 0;

    // MARK: Protected static final constants

    protected static final int BUFFER_SIZE = 8 * 1024;

    /**
     * Passed to setConnectTimeout, which takes milliseconds, so this is 8192 ms, a little over 8
     * seconds.
     */
    protected static final int CONNECTION_TIMEOUT = 8 * 1024;

    /**
     * Passed to setReadTimeout in milliseconds. It limits each blocking read to 8192 ms, not the
     * whole response.
     */
    protected static final int READ_TIMEOUT = 8 * 1024;

    // MARK: Private variables

    /** Human readable tag to help with debugging. */
    protected String tag = ("Communication " + ++count);

    /**
     * Only GET requests may be answered from the cache.
     */
    private Method method = Method.GET;

    private Map<String, String> headers = new HashMap<String, String>();

    private String requestBody;

    private CommunicationObserver observer;

    protected boolean preferCache = false;

    private boolean useCacheRead = true;

    private boolean responseCameFromCache;

    private boolean shouldCache = false;

    private boolean WAMPRequest = false;

    // MARK: Protected (for subclasses)

    protected int responseCode;

    private String responseMessage;

    private byte[] responseBody;

    private boolean refresh;

    /**
     * Filled on the first getResponseBodyAsJSONObject call after each response, and dropped when
     * the next response arrives.
     */
    private JsonObject responseBodyAsJSONObject;

    // MARK: Public API

    /**
     * Gets the HTTP method this Communication represents.
     *
     * @return The HTTP method.
     */
    public Method getMethod()
    {
        return method;
    }

    /**
     * Get the URL this Communication is connecting with.
     * <p>
     * <b>Note:</b> The URL is an abstract method as this class assumes that URLs are dynamic. (i.e. generated on the
     * fly, depending on the implementer's needs.)
     */
    public abstract String getUrl();

    /**
     * Gets the request body.
     *
     * @return The request body.
     */
    public String getRequestBody()
    {
        return requestBody;
    }

    /**
     * Sets the HTTP method of this Communication.
     *
     * @param method The HTTP method of this Communication.
     * @see Communication.Method
     */
    protected void setMethod(Method method)
    {
        this.method = method;
    }

    /**
     * Sets a HTTP header for this Communication.
     *
     * @param header
     * @param value
     */
    public void setHeader(String header, String value)
    {
        this.headers.put(header, value);
    }

    /**
     * Sets a request body for this Communication.
     *
     * @param data The request body.
     */
    public void setRequestBody(String data)
    {
        this.requestBody = data;
    }

    /**
     * Sets a {@link CommunicationObserver} that will be notified upon completion or failure of the Communication.
     */
    public void setObserver(CommunicationObserver observer)
    {
        this.observer = observer;
    }

    /**
     * Determines if the Communication class should use {@link Cache} for retrieving GET Methods.
     */
    public void setPreferCache(boolean preferCache)
    {
        this.preferCache = preferCache;
    }

    /**
     * Determines whether the Communication class may read from the cache.
     */
    public void setUseCacheRead(boolean useCacheRead)
    {
        this.useCacheRead = useCacheRead;
    }

    /**
     * Gets the HTTP Response Code.
     *
     * @return The HTTP Response Code. If the Communication has not yet finished, returns 0.
     * @see <a href="https://en.wikipedia.org/wiki/List_of_HTTP_status_codes">Wikipedia Status Codes</a>
     */
    public int getResponseCode()
    {
        return responseCode;
    }

    /**
     * Gets the Response Body as a byte array.
     * <p>
     * Prefer use of {@link #getResponseBodyAsJSONObject()} as it's the standard supported by the GetSocial API. Both
     * these methods return the same data.
     *
     * @return The Response Body as a byte array. If the Communication has not yet finished, returns null.
     */
    public byte[] getResponseBody()
    {
        return responseBody;
    }

    /**
     * Gets the Response Body as a String.
     * <p>
     * Prefer use of {@link #getResponseBodyAsJSONObject()} as it's the standard supported by the GetSocial API. Both
     * these methods return the same data.
     * <p>
     * Use {@link #getResponseBody()} if no processing is to be done on the Response Body.
     *
     * @return The Response Body as a String. If there is no Response Body, returns "Communications Error".
     */
    public String getResponseBodyAsString()
    {
        if (responseBody == null)
            return "Communications Error";

        // Decodes with the platform default charset, while getResponseBodyAsJSONObject decodes as
        // UTF-8.
        return new String(responseBody);
    }

    /**
     * Gets the Response Body as a {@link JsonObject}.
     * <p>
     * This is the standard way of getting a Response from the GetSocialApi.
     *
     * @return The Response Body as a JsonObject. The parsed object is kept for consecutive calls.
     * @throws ParsingException The response was malformed JSON.
     */
    public JsonObject getResponseBodyAsJSONObject() throws ParsingException
    {
        if (responseBodyAsJSONObject == null)
        {
            try
            {
                responseBodyAsJSONObject = GsonHelper.parse(new String(responseBody, "UTF-8")).getAsJsonObject();
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
                throw new ParsingException(e);
            }
        }
        return responseBodyAsJSONObject;
    }

    public void setWAMPRequest(boolean isWAMPRequest)
    {
        WAMPRequest = isWAMPRequest;
    }

    public boolean isWAMPRequest()
    {
        return WAMPRequest;
    }

    /**
     * Checks to see if we have information in the cache to respond to this GET request.
     *
     * @return Whether we have a cached copy of the requested information.
     */
    public boolean tryCache()
    {
        // HEAD, PUT, POST, DELETE do not use cache
        if (this.method != Method.GET || !this.useCacheRead)
            return false;

        try
        {
            this.responseBody = Cache.getInstance().retrieve(this);
            this.responseBodyAsJSONObject = null;
            // Reached only when retrieve returns. A miss throws before either field changes. A
            // cached body is always reported as 200 OK.
            this.responseCode = HttpURLConnection.HTTP_OK;
            Log.i(tag, "Cache hit for %s", getUrl());
            return true;
        }
        catch (Cache.NoSuchEntryException exc)
        {
            Log.i(tag, "Cache miss for %s", getUrl());
        }

        return false;
    }

    /**
     * Communicates with the URL indicated by {@link #getUrl()}, sends the request body if it exists,
     * and reads the response code and response message.
     *
     * @param observer An observer that will be notified if and when the Communication has a response or has failed.
     */
    public void communicate(CommunicationObserver observer)
    {
        // The observer is used without a null check, so callers must pass one. Both early exits
        // report failure before any request is made.
        if (!Internet.isConnected())
        {
            Log.v(tag, "No Internet connectivity.");
            observer.callOnFailure(this);
            return;
        }

        if (!GetSocial.getInstance().isInitialized())
        {
            Log.v(tag, "GetSocial has not been initialised.");
            observer.callOnFailure(this);
            return;
        }

        if (isWAMPRequest())
            doWAMPRequest(observer);
        else
            doHTTPRequest(observer);

    }

    private void doHTTPRequest(CommunicationObserver observer)
    {
        // Becomes true only after the response has been read and the connection closed. Any
        // exception before that point reports failure.
        boolean success = false;

        Log.i(tag, "Communicating with %s", getUrl());

        try
        {
            URL          url = new URL(getUrl());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod(method.toString());
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setDoInput(true);

            // addRequestProperty appends rather than replaces. The map holds one value per name,
            // so each header is sent once.
            for (String header : headers.keySet())
                connection.addRequestProperty(header, headers.get(header));

            Log.d(tag, connection.getRequestProperties().toString());

            // A null or empty body opens no output stream and leaves doOutput unset.
            if (requestBody != null && requestBody.length() > 0)
            {
                Log.d(tag, "Writing " + Integer.toString(requestBody.getBytes().length) + " bytes to stream.");
                Log.v(tag, requestBody);
                connection.setDoOutput(true);
                // The declared length is the byte count of getBytes() in the default charset. The
                // bytes written must use the same encoding, or the length sent will not match the
                // body.
                connection.setFixedLengthStreamingMode(requestBody.getBytes().length);
                OutputStream writable = connection.getOutputStream();
                Utilities.writeStream(writable, requestBody, BUFFER_SIZE);
            }

            responseCode = connection.getResponseCode();
            responseMessage = connection.getResponseMessage();

            Log.i(tag, responseCode + " " + responseMessage);

            // HttpURLConnection throws from getInputStream for error statuses such as 404 or 500.
            // The body is then left unread and the request still counts as complete, so callers
            // must judge success by responseCode.
            try
            {
                InputStream readable = connection.getInputStream();
                responseBody = Utilities.readStream(readable);
                responseBodyAsJSONObject = null;
                Log.d(tag, "Read " + responseBody.length + " bytes");
            }
            catch (IOException exc)
            {
                // InterruptedIOException includes SocketTimeoutException. A read timeout is
                // rethrown and ends in failure instead of being treated as an empty body.
                if (exc instanceof InterruptedIOException)
                    throw exc; // Being caught again below.

                Log.d(tag, "Nothing to read");
            }

            connection.disconnect();
            success = true;
        }
        catch (Exception e)
        {
            Log.w(tag, e, e.getClass().getSimpleName());
        }

        if (success)
            observer.callOnComplete(this);
        else
            observer.callOnFailure(this);
    }

    private void doWAMPRequest(CommunicationObserver observer)
    {
        Log.i(tag, "Communicating with %s", getUrl());
        // Stays null when the body does not parse. In that case no headers are embedded and null
        // is passed to callRPC.
        JsonObject arguments = null;

        if (requestBody != null && requestBody.length() > 0)
        {
            // Since we use WAMP RPC the body has to be a JsonObject
            try
            {
                arguments = GsonHelper.parse(requestBody).getAsJsonObject();
            }
            catch (ParsingException e)
            {
                e.printStackTrace();
            }
        }
        else            
            arguments = new JsonObject();        

        if (headers.size() > 0 && arguments != null)
        {
            // Headers will be embedded into JsonObject
            JsonObject wampHeaders = new JsonObject();
            // The headers object is attached before it is filled, and the properties added below
            // land in that same instance. It replaces any "headers" key already in the body.
            arguments.add("headers", wampHeaders);
            for (String header : headers.keySet())
                wampHeaders.addProperty(header, headers.get(header));
        }

        GSWAMPClient.getInstance().callRPC(getUrl(), arguments, new WAMPResultListener(false)
        {
            @Override
            public void onSuccess(JsonObject argumentsKw)
            {
                try
                {
                    Gson gson = GsonHelper.getGson();

                    // Serialized again so getResponseBodyAsJSONObject reads WAMP and HTTP
                    // responses the same way. Setting 200 lets RPC results pass the HTTP status
                    // checks.
                    responseBody = gson.toJson(argumentsKw).getBytes();
                    responseBodyAsJSONObject = null;
                    responseCode = HttpURLConnection.HTTP_OK;

                    observer.callOnComplete(Communication.this);
                }
                catch (JsonParseException e)
                {
                    observer.callOnFailure(Communication.this);
                }
            }

            @Override
            public void onFailure(String errorMessage)
            {
                observer.callOnFailure(Communication.this);
            }
        });
    }

    // MARK: Getters and setters

    public boolean forceRefresh()
    {
        // Only a response served from the cache arms a refresh, which turns off cache reads for
        // later runs. Once set, refresh is never cleared here, so later calls keep returning true.
        if (responseCameFromCache)
        {
            preferCache = false;
            useCacheRead = false;
            refresh = true;
        }

        return refresh;
    }
    // MARK: Runnable API
    @Override
    public void run()
    {
        boolean success = false;
        // Reset on every run so forceRefresh reflects only the latest run.
        responseCameFromCache = false;

        String url = getUrl();

        // URLs do not need to point to the web
        if (!isWAMPRequest())
        {
            // Only HTTP URLs are checked with java.net.URL. A malformed one leads to the null-URL
            // branch and fails without reaching the network.
            try
            {
                new URL(getUrl());
            }
            catch (Exception exc)
            {
                url = null;
            }
        }


        if (url != null)
        {
            // The cache is consulted only when preferred. A miss falls through to the network
            // request.
            if (preferCache)
            {
                success = tryCache();
                responseCameFromCache = success;
            }
            if (success)
            {
                // If we got it from the cache then we are done when we're done calling the observer.
                if (observer != null)
                    observer.callOnComplete(this);
            }
            else
            {
                // If we didn't get it from the cache then we had better make the request.

                // Cache request
                communicate(new CommunicationObserver(false)
                {
                    @Override
                    protected void onComplete(Communication communication)
                    {
                        // Stored only after the request completed. Subclasses narrow what gets
                        // stored through shouldCache().
                        if (shouldCache() && Cache.isInitialized())
                            Cache.getInstance().cache(Communication.this);

                        // We're just a passthrough. Pass along the completion.
                        if (observer != null)
                            observer.callOnComplete(Communication.this);
                    }

                    @Override
                    protected void onFailure(Communication communication)
                    {
                        // We're just a passthrough. Pass along the failure.
                        if (observer != null)
                            observer.callOnFailure(Communication.this);
                    }
                });
            }
        }
        else
        {
            Log.w(tag, "Can't communicate with a null URL");
            if (observer != null)
                observer.callOnFailure(this);
        }
    }

    public void setShouldCache(boolean value)
    {
        shouldCache = value;
    }

    protected boolean shouldCache()
    {
        // Only an exact 200 is cached. Other 2xx codes are not.
        return shouldCache && responseCode == HttpURLConnection.HTTP_OK;
    }
}
