/*
 * Serves as the process-wide entry point that holds the app id, the signature, the application
 * context and a main-thread Handler. onCreate stores these values. Each lifecycle call from the
 * host is then handed by reflection to CBStore's private method of the same name. onActivityResult
 * reports whether the store claimed the result, and a failed reflective call counts as not
 * handled.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Libraries.PreferencesProvider;
import com.chartboost.sdk.Store.CBStore;

import java.lang.reflect.Method;

/**
 * The SDK's entry point. The host activity calls onCreate from its own onCreate, then forwards its
 * lifecycle; each lifecycle call is handed on to the store.
 */
public class Chartboost
{
    /**
     * Created lazily on first use, and the getter is synchronized so that two threads share one
     * instance.
     */
    private static Chartboost instance = null;

    private Context context;
    private Handler handler;
    private String appId;
    private String appSignature;
    private Activity hostActivity;

    public static synchronized Chartboost sharedChartboost()
    {
        if(instance == null)
            instance = new Chartboost();
        return instance;
    }

    private Chartboost()
    {
        // ApiClient posts its answers to this handler, which is why they arrive on the main
        // thread.
        handler = new Handler(Looper.getMainLooper());
    }

    public void onCreate(Activity activity, String appId, String appSignature)
    {
        // The application context is kept rather than the activity, so it outlives any activity.
        // It stays null until onCreate, and PreferencesProvider needs it.
        this.context = activity.getApplicationContext();
        this.appId = appId;
        this.appSignature = appSignature;
        this.hostActivity = activity;
    }

    /**
     * The first resume creates the store, which then fetches its info.
     */
    public void onResume(Activity activity)
    {
        hostActivity = activity;
        forwardToStore("onResume", activity);
    }

    public void onPause(Activity activity)
    {
        forwardToStore("onPause", activity);
    }

    public void onStop(Activity activity)
    {
        forwardToStore("onStop", activity);
    }

    public void onDestroy(Activity activity)
    {
        forwardToStore("onDestroy", activity);
        // The reference is cleared only when the destroyed activity is the current one, so a late
        // destroy of an old activity does not undo a newer activity's resume.
        if(hostActivity == activity)
            hostActivity = null;
    }

    /**
     * Returns true when the store handled the result (an in-app billing purchase).
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Object handled = invokeStore("onActivityResult", new Class<?>[]{int.class, int.class, Intent.class},
                requestCode, resultCode, data);
        // Both a false answer and a null from a failed call give false, so the host's own handling
        // runs.
        return Boolean.TRUE.equals(handled);
    }

    private void forwardToStore(String name, Activity activity)
    {
        invokeStore(name, new Class<?>[]{Activity.class}, activity);
    }

    /**
     * The store's lifecycle methods are private, so they are reached by reflection, as the store
     * reaches getHostActivity.
     */
    private Object invokeStore(String name, Class<?>[] types, Object... args)
    {
        try
        {
            // getDeclaredMethod finds only methods that CBStore itself declares with exactly these
            // parameter types, and any mismatch is logged and yields null.
            Method m = CBStore.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(CBStore.sharedStore(), args);
        }
        catch(Exception e)
        {
            PreferencesProvider.logError(e);
            return null;
        }
    }

    private Activity getHostActivity()
    {
        return hostActivity;
    }

    public Context getContext()
    {
        return context;
    }

    public Handler getHandler()
    {
        return handler;
    }

    public String getAppID()
    {
        return appId;
    }

    public String getAppSignature()
    {
        return appSignature;
    }
}
