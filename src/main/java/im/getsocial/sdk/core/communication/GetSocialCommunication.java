package im.getsocial.sdk.core.communication;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.Log;

import java.util.ArrayList;
import java.util.Locale;

public class GetSocialCommunication extends Communication
{
    // MARK: Public enums

    public enum Operation
    {
        CREATE,
        READ,
        UPDATE,
        DELETE
    }

    // MARK: Private static

    /** Reference to the singleton Session */
    private static Session session = Session.getInstance();

    /**
     * One counter covers both retry paths, so a request is sent at most twice in total, whichever
     * kind of failure occurs.
     */
    private static final int MAXIMUM_RETRIES = 1;

    // MARK: Private variables

    private Operation operation;

    private String uri;

    private int apiResponseCode; // Status code returned in the body

    private int currentRetries = 0;

    private int errorCode;

    private String errorMessage;

    private Session.Entity.Type[] sessionRequirements;

    // MARK: Public API

    /**
     * Returns the operation that this Communication is using.
     *
     * @return Operation that this Communication is using.
     */
    public String getOperation()
    {
        return operation.toString().toLowerCase(Locale.ENGLISH);
    }

    /**
     * Returns the session requirements.
     *
     * @return Session requirements, or null if they don't exist.
     */
    public Session.Entity.Type[] getSessionRequirements()
    {
        return sessionRequirements;
    }

    /**
     * Gets the URL this communication class will be communicating with in its current state.
     *
     * @return The URL this communication class will be communicating with in its current state.
     */
    @Override
    public String getUrl()
    {
        // Depends on the WAMP flag at call time. The uri part is the same either way.
        if (isWAMPRequest())
            return GetSocial.WAMP_ENDPOINT + getUri();
        else
            return GetSocial.API + getUri();
    }

    /**
     * Gets the URI that this Communication class is connecting with.
     * <p>
     * The URI is created by subclasses unless it was passed in to the constructor. Once created, the URI is cached and
     * used for consecutive calls.
     *
     * @return The URI.
     */
    public final String getUri()
    {
        // Built once, on first use. Subclasses created without a URI must override buildUri().
        if (uri == null)
            uri = buildUri();
        return uri;
    }

    /**
     * Subclasses may override this method to provide URIs for their calls.
     * <p>
     * <b>Note:</b> If a URI was passed in to the constructor, the URI passed in will be used instead of the one
     * that is built, effectively overriding this method, if it's implemented.
     *
     * @return The URI that communication classes will use.
     */
    protected String buildUri()
    {
        throw new RuntimeException("GetSocialCommunication instanced without a URI and without implementing buildUri()");
    }

    public int getApiResponseCode()
    {
        return apiResponseCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setOperation(Operation operation)
    {
        this.operation = operation;
        // Only READ maps to GET, so only READ requests can use the cache. The Operation header
        // carries the actual operation for the POST ones.
        setMethod(operation == Operation.READ ? Communication.Method.GET : Communication.Method.POST);
        setHeader("Operation", operation.toString().toLowerCase(Locale.ENGLISH));
    }

    public void setSessionRequirements(Session.Entity.Type[] sessionRequirements)
    {
        this.sessionRequirements = sessionRequirements;
    }

    // MARK: Constructors

    public GetSocialCommunication()
    {
        this(null);
    }

    public GetSocialCommunication(String uri)
    {
        this.uri = uri;

        setHeader("CLIENT", "Android " + GetSocial.VERSION);
        setHeader("LANGUAGES", Localisation.getUserLanguageCode() + '|' + Localisation.getDeviceLanguageCode());

        // Sets GET and the Operation header. A later setOperation replaces both.
        setOperation(Operation.READ);
    }

    // MARK: Public API

    /**
     * Called if the session requirement of this Communications request has not been met. As it is called from
     * {@link #communicate(CommunicationObserver)} the call needs to be non-blocking.
     */
    protected void onMissingSessionRequirements(ArrayList<Session.Entity.Type> missing)
    {
    }

    /**
     * Overridden so it can detect whether the session requirements are met before making the request, and to check
     * the response code returned in the body, retrying once if needed.
     */
    @Override
    public void communicate(CommunicationObserver observer)
    {
        // -- Session pre-check --

        currentRetries = 0;

        if (sessionRequirements != null)
        {
            // Check if the requirements are met
            ArrayList<Session.Entity.Type> missing = new ArrayList<Session.Entity.Type>();
            for (Session.Entity.Type requiredEntity : sessionRequirements)
            {
                if (requiredEntity == Session.Entity.Type.USER)
                {
                    if (!session.isUserInSession())
                        missing.add(requiredEntity);
                }
                else if (requiredEntity == Session.Entity.Type.APP)
                {
                    if (!session.isAppInSession())
                        missing.add(requiredEntity);
                }
            }
            // The hook runs once and the requirements are checked again right after it. It helps
            // only if it establishes the session before returning.
            if (missing.size() > 0)
                onMissingSessionRequirements(missing);

            // Fail if the requirements are still not met
            for (Session.Entity.Type requiredEntity : sessionRequirements)
            {
                // && binds tighter than ||, so each requirement type is paired with its own
                // session check.
                if (requiredEntity == Session.Entity.Type.USER && !session.isUserInSession() ||
                    requiredEntity == Session.Entity.Type.APP && !session.isAppInSession())
                {
                    observer.callOnFailure(this);
                    return;
                }
            }
        }

        // -- Session post-check --

        CommunicationObserver requestObserver = new CommunicationObserver(false)
        {
            @Override
            protected void onComplete(Communication communication)
            {
                // Integer division accepts 200 to 399: 399/200 is 1, while 400/200 is 2 and
                // 199/200 is 0.
                if (responseCode / 200 != 1)
                {
                    Log.w(tag, "GetSocial API server response code was not OK, retrying");
                    if (currentRetries < MAXIMUM_RETRIES)
                    {
                        // Not reset by the retry, because it calls super.communicate directly and
                        // skips the reset at the top of this method.
                        currentRetries++;
                        // Passes this observer again, so the retry's outcome returns to this same
                        // handler. Connectivity and initialisation are checked again.
                        GetSocialCommunication.super.communicate(this);
                    }
                    else
                    {
                        observer.callOnFailure(GetSocialCommunication.this);
                    }
                    return;
                }

                JsonObject jsonObject;

                try
                {
                    jsonObject = getResponseBodyAsJSONObject();
                    Log.v(tag, jsonObject.toString());
                    
                    // A missing "responseCode" field yields null here. The resulting
                    // NullPointerException is caught below.
                    apiResponseCode = jsonObject.get("responseCode").getAsInt();
                    // uri was filled by getUrl() before the request went out, so it is not null.
                    // One leading and one trailing slash are stripped: "/user/1/" becomes
                    // "user/1". The new uri is used by getUrl() for any retry and later run.
                    if (jsonObject.has("uri"))
                    {
                        // responseCode taken. Now update URI. Ensure that it strips out leading and trailing slashes.
                        String apiResponseUri = jsonObject.get("uri").getAsString().replaceAll("/$|^/", "");

                        // Update the URI as we're now going to take it as a given.
                        if (!uri.equals(apiResponseUri))
                            uri = apiResponseUri;
                    }
                }
                catch (NullPointerException exc)
                {
                    // This catch also covers a null response body, which the String constructor
                    // rejects.
                    callOnFailure(GetSocialCommunication.this);
                    return;
                }
                catch (ParsingException e)
                {
                    e.printStackTrace();
                    callOnFailure(GetSocialCommunication.this);
                    return;
                }

                // Same 200 to 399 range as the HTTP check, applied to the code in the body.
                if (apiResponseCode / 200 != 1)
                {
                    try
                    {
                        // Session errors are codes 1000–1999, 5000–5999 and 8000–8999. For
                        // example, 5123/1000 is 5.
                        errorCode = getResponseBodyAsJSONObject().getAsJsonObject("data").get("errorCode").getAsInt();
                        errorMessage = getResponseBodyAsJSONObject().getAsJsonObject("data").get("errorMsg").getAsString();

                        // For session related error codes, create a new session and retry
                        if (errorCode / 1000 == 1 || errorCode / 1000 == 5 || errorCode / 1000 == 8)
                        {
                            Log.w(tag, "GetSocial API did not accept our session, creating a new session and retrying");

                            // Called even when no retry remains.
                            GetSocial.getInstance().onInvalidSession(); // <- here we will get new session

                            if (currentRetries < MAXIMUM_RETRIES)
                            {
                                currentRetries++;
                                GetSocialCommunication.super.communicate(this);
                            }
                            else
                            {
                                observer.callOnFailure(GetSocialCommunication.this);
                            }

                        }
                        else
                            observer.callOnFailure(GetSocialCommunication.this);
                    }
                    catch (ParsingException | NullPointerException e)
                    {
                        e.printStackTrace();
                        observer.callOnFailure(GetSocialCommunication.this);
                    }
                }
                else
                {
                    observer.callOnComplete(GetSocialCommunication.this);
                }
            }

            @Override
            protected void onFailure(Communication communication)
            {
                observer.callOnFailure(GetSocialCommunication.this);
            }
        };

        super.communicate(requestObserver);
    }

    // MARK: Private (for subclasses)

    @Override
    protected boolean shouldCache()
    {
        // Narrower than the 200 to 399 range accepted above. HTTP must be exactly 200 and the body
        // code 200–299: 201/100 is 2, but 302/100 is 3.
        return super.shouldCache() && apiResponseCode / 100 == 2;
    }
}
