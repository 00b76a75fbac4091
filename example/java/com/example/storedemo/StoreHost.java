/*
 * Sets up the host side under Robolectric. It starts the local store server on a free port and
 * points the store's server setting at it. It grants the billing permission and makes binding to
 * the Play billing component return the BillingService. settle runs the main looper in short
 * steps. finishBuyScreen feeds the last started buy screen the result that billing holds.
 */
package com.example.storedemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.chartboost.sdk.impl.ApiClient;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.BillingService;
import standin.StoreServer;

/**
 * The host's part under Robolectric: the store server stand-in on a free port with the store's
 * setting pointed at it, the billing permission granted, and the billing stand-in bound in place
 * of Google Play's service.
 */
public class StoreHost
{
    public final StoreServer server;
    public final BillingService billing;

    public StoreHost() throws Exception
    {
        // A port of 0 lets the server take any free port, which is then read back with getPort.
        server = new StoreServer(new File("stubs/store-data.json"), 0);
        // This property overrides the URL that ApiClient is given, both when the client is built
        // and whenever it is refreshed.
        System.setProperty(ApiClient.SERVER_SETTING, "http://127.0.0.1:" + server.getPort());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("com.android.vending.BILLING");
        billing = new BillingService(app);
        // Any bind to this component name then connects to billing, so the SDK's billing calls
        // reach it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "BillingService"), billing);
    }

    /**
     * Runs the main looper until the condition holds, for at most the given time; answers whether
     * it held.
     */
    public static boolean settle(long millis, BooleanSupplier condition) throws InterruptedException
    {
        // Each round idles the main looper and then tests the condition, sleeping 10 ms between
        // rounds, so the time limit is checked only between rounds.
        for(long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10))
        {
            shadowOf(Looper.getMainLooper()).idle();
            if(condition.getAsBoolean())
                return true;
        }
        return false;
    }

    /**
     * Gives the activity the billing buy screen's result, as Android would on return from it.
     */
    public void finishBuyScreen(Activity activity)
    {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // The request code comes from the activity's own launch of the buy screen, and the result
        // code and data come from billing, so the SDK can match them to its purchase.
        shadowOf(activity).callOnActivityResult(request.requestCode, billing.getResultCode(), billing.getResultData());
    }
}
