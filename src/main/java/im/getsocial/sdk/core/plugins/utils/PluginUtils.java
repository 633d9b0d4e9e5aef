/*
 * Holds the Source enum naming where an invite starts, plus a check for whether a package is
 * installed, decided by whether PackageManager finds it.
 */
package im.getsocial.sdk.core.plugins.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PluginUtils {
    public enum Source {
        Menu,
        Leaderboard,
        Profile,
        Developer,
        ChatRoomList,
        FriendList
    }

    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
