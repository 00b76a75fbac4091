/*
 * Gathers the SDK's access to its "cbPrefs" SharedPreferences, the check that decides whether
 * informational logs show, error logging under the tag "Chartboost", and a small mutable price
 * holder.
 */
package com.chartboost.sdk.Libraries;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.chartboost.sdk.Chartboost;

/**
 * The SDK's preferences and its logging rules.
 */
public final class PreferencesProvider
{
    private PreferencesProvider() {}

    public static SharedPreferences getPreferences()
    {
        // The context comes from Chartboost.onCreate, so calling this earlier finds no context to
        // read from.
        return Chartboost.sharedChartboost().getContext().getSharedPreferences("cbPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Informational logs show only in a debuggable build of the app.
     */
    public static boolean isLoggingEnabled(Context context)
    {
        // Tests the FLAG_DEBUGGABLE bit of the app's flags.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void logError(Exception e)
    {
        // Errors are always logged, whatever isLoggingEnabled answers.
        Log.e("Chartboost", "Unexpected error", e);
    }

    /**
     * A price that a callback may set after it is read.
     */
    public static class PriceHolder
    {
        private String price;

        public PriceHolder(String price)
        {
            this.price = price;
        }

        public String get()
        {
            return price;
        }

        public void set(String price)
        {
            this.price = price;
        }
    }
}
