/*
 * Loads a keyed JSON object through a caller-supplied loader and keeps a per-key file copy. A
 * successful load is written to the cache folder, while a failed one falls back to that file and
 * then to the entry of the same key in a bundled asset. Results reach the ResultCallback from
 * inside the loader's callback, on whatever thread the loader reports.
 */
package com.chartboost.sdk.Store;

import android.content.Context;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.impl.FileUtils;
import com.chartboost.sdk.impl.StreamUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

class CacheStore {
    protected interface LoadCallback {
        void onResult(boolean success, JSONObject json);
    }
    
    protected interface CacheLoader {
        void load(LoadCallback callback);
    }
    
    protected interface ResultCallback {
        void onResult(boolean success, JSONObject json);
    }
    
    /**
     * Name of the bundled fallback asset; when null, only the cache file is consulted.
     */
    private String assetFileName;
    
    protected CacheStore(String assetFileName) {
        this.assetFileName = assetFileName;
    }
    
    /**
     * On the fallback path success is true whenever either source yields an object, so callers
     * cannot tell fresh data from cached data.
     */
    protected void load(final String key, final CacheLoader loader, final ResultCallback resultCallback) {
        loader.load(new LoadCallback() {
            @Override
            public void onResult(boolean success, JSONObject json) {
                if (success) {
                    writeCache(key, json);
                    resultCallback.onResult(success, json);
                }
                else {
                    // fall back to the cached copy, or the bundled asset
                    json = readCache(key);
                    if (json == null) {
                        resultCallback.onResult(false, null);
                    }
                    else {
                        resultCallback.onResult(true, json);
                    }
                }
            }
        });
    }
    
    /**
     * The shared folder from getCacheFile(null) plus the key names the file; write errors are
     * ignored, and a missing cache directory skips the write.
     */
    private void writeCache(String key, JSONObject json) {
        File cacheFolder = getCacheFile(null);
        if (cacheFolder != null) {
            File file = new File(cacheFolder, key);
            try {
                FileUtils.write(file, json.toString().getBytes());
            }
            catch (IOException e) {
            }
        }
    }
    
    private JSONObject readCache(String key) {
        JSONObject json = null;
        
        File file = getCacheFile(key);
        // An existing cached file takes priority; the asset is read when there is none or it fails
        // to parse.
        if (file != null && file.exists()) {
            json = readFile(file);
        }
        // Example: with key "balances", the asset must be a JSON object holding a "balances"
        // object, and only that inner object is returned.
        if (json == null && assetFileName != null) {
            Chartboost cb = Chartboost.sharedChartboost();
            
            json = null;
            try {
                InputStream is = cb.getContext().getAssets().open(assetFileName);
                try {
                    String jsonText = new String(StreamUtils.readAll(is));
                    json = new JSONObject(jsonText);
                }
                finally {
                    StreamUtils.close(is);
                }
            }
            catch (IOException e) {
                Log.e("Chartboost", "Default cache file not found! You need a default file in your assets directory.");
            }
            catch (JSONException e) {
                Log.e("Chartboost", "Default cache file not valid JSON! You need a default file in your assets directory.");
            }
            
            if (json != null) {
                json = json.optJSONObject(key);
                if (json == null) {
                    Log.e("Chartboost", "View '" + key + "' not found in default cache file! Update the default cache file in your assets directory.");
                }
            }
            
        }
        
        return json;
    }
    
    /**
     * Any read or parse error gives null, which lets readCache fall through to the asset.
     */
    private JSONObject readFile(File file) {
        JSONObject json;
        try {
            String jsonString = new String(FileUtils.read(file));
            json = new JSONObject(jsonString);
        }
        catch (Exception e) {
            json = null;
        }
        return json;
    }
    
    /**
     * A null key returns the shared folder itself; the folder is created on demand, and null is
     * returned when the context has no cache directory.
     */
    private File getCacheFile(String key) {
        Context context = Chartboost.sharedChartboost().getContext();
        File cacheFolder = context.getCacheDir();
        File file;
        if (cacheFolder == null) {
            file = null;
        }
        else {
            File folder = new File(cacheFolder, "__chartboost");
            file = new File(folder, "CBCommonCacheFolder");
            if (!file.exists()) {
                file.mkdirs();
            }
            if (key != null) {
                file = new File(file, key);
            }
        }
        
        return file;
    }
}
