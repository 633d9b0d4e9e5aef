// Stand-in for the Gson fork of jawampa's CallFlags (that fork is not served); mapped by name onto
// ws.wamp.jawampa.CallFlags.
package thirdparty.wamp.jawampa;

/**
 * Options of a CALL. DiscloseMe sends {"disclose_me":true}.
 */
public enum CallFlags {
    DiscloseMe
}
