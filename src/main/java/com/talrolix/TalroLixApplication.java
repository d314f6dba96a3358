/*
 * Application subclass whose only work is copying the package name into Utils before any activity
 * or service runs.
 */
package com.talrolix;

import android.app.Application;

import com.talrolix.classes.Utils;

public class TalroLixApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Every file path reads it; set where the process starts, so the push service started alone sees it too
        Utils.packageName = getPackageName();
    }
}
