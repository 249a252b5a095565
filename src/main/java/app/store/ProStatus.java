/*
 * Looks up the Play Store package by name. getPackageInfo throws NameNotFoundException when the
 * package isn't installed, and that is turned into false.
 */
package app.store;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether the Play Store app, which in-app purchases go through, is installed.
 */
public class ProStatus {

    public static boolean isPlayStoreInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
