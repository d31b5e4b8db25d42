/*
 * Process-wide Application subclass that stores itself in a static instance, starts Firebase on
 * creation, installs MultiDex when its base context is attached, and offers static getters for
 * directory paths that end in "/". Static init() copies the build flags from native methods into
 * public fields, so the native library must already be loaded when it runs. Before init runs, all
 * three fields read false.
 */
package com.evrevel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;

import androidx.multidex.MultiDex;

import com.google.firebase.FirebaseApp;

public class Application extends com.evrevel.client.Application
{
    public static boolean isFinal;
    static native boolean isFinal();
    public static boolean isStaging;
    static native boolean isStaging();
    public static boolean isQA;
    static native boolean isQA();

    static native void onDialogCallback(int dialogID);
    
    public static void init()
    {
        isFinal = isFinal();
        isStaging = isStaging();
        isQA = isQA();
        if (!isFinal && !isStaging)
        {
            if (isQA)
            {
            }
            else
            {
            }
        }
    }

    @Override
    public void onCreate()
    {
        // instance is set before super.onCreate so the static path getters already work for code
        // reached during the superclass creation step.
        instance = this;
        super.onCreate();
        FirebaseApp.initializeApp(getApplicationContext());
    }

    public static Application instance;
    /**
     * Each getter but getExternalFilesPath dereferences instance, so calling one before onCreate
     * throws NullPointerException.
     */
    public static String getAPKPath()
    {
        ApplicationInfo appInfo = instance.getApplicationInfo();
        return appInfo.sourceDir;
    }

    public static String getFilesPath()
    {
        return instance.getDir("files", MODE_PRIVATE).getAbsolutePath() + "/";
    }

    public static String getExternalFilesPath()
    {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }

    public static String getDocumentsPath()
    {
        return instance.getFilesDir().getAbsolutePath() + "/";
    }

    public static String getLibraryPath()
    {
        return instance.getDir("lib", MODE_PRIVATE).getAbsolutePath() + "/";
    }

    public static String getCachePath()
    {
        return instance.getCacheDir().getAbsolutePath() + "/";
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext because MultiDex needs the attached context to load
        // secondary dex files.
        MultiDex.install(this);
    }
}
