// STAND-IN for Google Play's in-app billing service (see the class comment).
package standin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for Google Play's in-app billing service, which can't be had here; a host binds it in
 * place of the real one (under Robolectric, through the shadow application's bindService).
 * Billing is supported unless setSupported(false); products and prices come from its own list.
 * It answers unpaid: the buy screen's result is "cancelled" unless a caller sets setPaying(true);
 * then the result carries the purchase data with the developer payload that was passed in, an
 * order id, a purchase token and a signature, and the purchase is owned until it is consumed.
 */
public class BillingService extends IInAppBillingService.Stub
{
    private static final Map<String, String> PRICES = new LinkedHashMap<String, String>();
    static
    {
        PRICES.put("gems.pack.small", "$0.99");
        PRICES.put("gold.pack.large", "$4.99");
    }

    private final Context context;
    private final KeyPair signingKey;
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private boolean supported = true;
    private boolean paying = false;
    private int resultCode;
    private Intent resultData;

    public BillingService(Context context) throws Exception
    {
        this.context = context;
        // A new key pair is made for each instance, whereas Google Play signs with the app's fixed
        // key, and nothing here hands out the public half.
        signingKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    public void setSupported(boolean supported)
    {
        this.supported = supported;
    }

    public void setPaying(boolean paying)
    {
        this.paying = paying;
    }

    /**
     * The result that the last buy screen gives back to the activity that started it.
     */
    public int getResultCode()
    {
        return resultCode;
    }

    public Intent getResultData()
    {
        return resultData;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return supported ? 0 : 3;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        ArrayList<String> details = new ArrayList<String>();
        for(String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
        {
            if(PRICES.containsKey(sku))
                details.add(json("productId", sku, "type", type, "price", PRICES.get(sku), "title", sku));
        }
        Bundle answer = response(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        if(!PRICES.containsKey(sku))
            return response(4);
        resultData = new Intent();
        // The outcome is fixed here, when the intent is asked for, not by a user on the buy
        // screen. An SKU that is owned and not yet consumed is sold again, where Google Play
        // answers 7 (item already owned).
        if(paying)
        {
            String token = UUID.randomUUID().toString();
            String data = json("orderId", "order-" + token, "packageName", packageName, "productId", sku,
                    "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
                    "developerPayload", developerPayload, "purchaseToken", token);
            String signature = sign(data);
            owned.put(token, new String[]{data, signature});
            resultCode = Activity.RESULT_OK;
            resultData.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
        }
        else
        {
            resultCode = Activity.RESULT_CANCELED;
            resultData.putExtra("RESPONSE_CODE", 1);
        }
        Bundle answer = response(0);
        Intent buyScreen = new Intent("standin.BUY").setPackage(packageName).putExtra("sku", sku);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        // Ignores type and continuationToken and answers every owned purchase in one page. It also
        // leaves out the INAPP_PURCHASE_ITEM_LIST of SKUs that Google Play's answer carries.
        for(String[] purchase : owned.values())
        {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = response(0);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    private static Bundle response(int code)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static String json(Object... keysAndValues)
    {
        try
        {
            JSONObject json = new JSONObject();
            for(int i = 0; i < keysAndValues.length; i += 2)
                json.put((String)keysAndValues[i], keysAndValues[i + 1]);
            return json.toString();
        }
        catch(JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private String sign(String data)
    {
        try
        {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(signingKey.getPrivate());
            signature.update(data.getBytes("UTF-8"));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        }
        catch(Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
