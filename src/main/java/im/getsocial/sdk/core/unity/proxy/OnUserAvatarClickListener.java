/*
 * Bridge callback that receives the clicked user as text and the click source as an int.
 */
package im.getsocial.sdk.core.unity.proxy;

/**
 * Unity's side of the user avatar click handler; the user comes serialized.
 */
public interface OnUserAvatarClickListener {
    void onUserAvatarClick(String serializedUser, int clickSource);
}
