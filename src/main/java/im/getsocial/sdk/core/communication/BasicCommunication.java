/*
 * Holds a fixed absolute URL as the request target and turns response caching on or off depending
 * on the method chosen.
 */
package im.getsocial.sdk.core.communication;

/**
 * A plain HTTP request to an absolute URL, such as an image or a configuration file. GET responses
 * are kept in the cache.
 */
public class BasicCommunication extends Communication
{
    private final String url;

    public BasicCommunication(String url)
    {
        this.url = url;
        // Caching starts on, so the request is cached until setMethod picks a method; setMethod
        // then decides it again.
        setShouldCache(true);
    }

    @Override
    public String getUrl()
    {
        return url;
    }

    @Override
    public void setMethod(Method method)
    {
        super.setMethod(method);
        // Runs after the parent's setMethod, so GET gives caching on and POST or any other method
        // gives it off, whatever the constructor set.
        setShouldCache(method == Method.GET);
    }
}
