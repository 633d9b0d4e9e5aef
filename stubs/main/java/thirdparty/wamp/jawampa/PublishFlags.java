// Stand-in for the Gson fork of jawampa's PublishFlags (that fork is not served); mapped by name
// onto ws.wamp.jawampa.PublishFlags.
package thirdparty.wamp.jawampa;

/**
 * Options of a PUBLISH. DontExcludeMe sends {"exclude_me":false}.
 */
public enum PublishFlags {
    DontExcludeMe
}
