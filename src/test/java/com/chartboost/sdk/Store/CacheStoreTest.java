/*
 * Checks the order in which CacheStore answers a load: a fresh result first, then its saved copy
 * of an earlier fresh result, then a bundled asset, and failure when none of these exists.
 */
package com.chartboost.sdk.Store;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheStoreTest
{
    private final List<String> results = new ArrayList<String>();

    /**
     * The loader reports success with fresh, or failure when fresh is null; every outcome is
     * logged as "<success> <json>".
     */
    private void load(CacheStore cache, String key, final JSONObject fresh)
    {
        cache.load(key, callback -> callback.onResult(fresh != null, fresh),
                (success, json) -> results.add(success + " " + json));
    }

    @Test
    public void freshThenCachedFileThenAssetThenNothing() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Chartboost.sharedChartboost().onCreate(activity, "app", "signature");
        CacheStore cache = new CacheStore("CBStoreCache");

        load(cache, "view-main", new JSONObject("{\"items\": []}"));
        load(cache, "view-main", null);
        load(cache, "iaps", null);
        load(cache, "view-specials", null);
        assertEquals("true {\"items\":[]}", results.get(0));
        assertEquals("true {\"items\":[]}", results.get(1));
        assertEquals("true {\"iaps\":[\"gems.pack.small\",\"gold.pack.large\"]}", results.get(2));
        // No saved file or asset exists for this key, so the callback gets false and a null
        // object.
        assertEquals("false null", results.get(3));
    }
}
