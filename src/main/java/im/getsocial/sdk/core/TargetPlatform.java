/*
 * Names the two build targets, native Android and Unity.
 */
package im.getsocial.sdk.core;

/**
 * The platform a build is made for; a Unity build shows its views in a dialog.
 */
public enum TargetPlatform {
    NATIVE,
    UNITY
}
