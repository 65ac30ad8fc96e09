package com.mivorio.dev413647.app1067517;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names of the app and of its screens, as the manifest labels them. An id here is a string resource
 * id: the app's label, or a screen's own label.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the app's name. */
    public static int getAppNameResId(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    /** The string resource that labels the activity className, or the app's name when it has none. */
    public static int getId(Context context, String className) {
        try {
            int labelRes = context.getPackageManager()
                    .getActivityInfo(new ComponentName(context.getPackageName(), className), 0).labelRes;
            if (labelRes != 0) {
                return labelRes;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // not declared: the app's name stands for it
        }
        return getAppNameResId(context);
    }

    /** The text of an id from getAppNameResId or getId. */
    public static String getAppName(Context context, int id) {
        return context.getString(id > 0 ? id : getAppNameResId(context));
    }
}
