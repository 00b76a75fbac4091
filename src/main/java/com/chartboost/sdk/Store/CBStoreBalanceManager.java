/*
 * Keeps the player's store balances. A confirmed set is loaded from shared preferences and
 * refreshed from server responses, and the offsets of pending requests are added on top whenever
 * balances are read. enqueue links a request into a circular queue, tells callbacks the new
 * provisional total and sends the request. A success unlinks it, applies any returned balances and
 * resends every still-queued link, while a retryable error re-queues it behind a growing delay.
 * The queue is written to a verifiable encrypted file on pause and stop and read back in the
 * constructor; queue changes hold the manager's monitor, and the callback set has its own lock.
 */
package com.chartboost.sdk.Store;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Libraries.JsonBuilder;
import com.chartboost.sdk.Libraries.JsonComparer;
import com.chartboost.sdk.Libraries.JsonHelper;
import com.chartboost.sdk.Libraries.NaCl;
import com.chartboost.sdk.Libraries.NaClKeyPair;
import com.chartboost.sdk.Libraries.PreferencesProvider;
import com.chartboost.sdk.impl.ApiClient;
import com.chartboost.sdk.impl.ApiError;
import com.chartboost.sdk.impl.ApiRequest;
import com.chartboost.sdk.impl.Base64Codec;
import com.chartboost.sdk.impl.FileUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CBStoreBalanceManager {
    private ApiClient api;
    private CBStoreBalances balances;
    private Set<CBStore.CBStoreBalancesCallback> callbacks;
    /**
     * Starting backoff in seconds; retryDelay is reset to it after each successful response.
     */
    private static long retryDelaySeconds = 30;
    /**
     * Current backoff in seconds, grown by half after each scheduled retry: 30, 45, 67, 100,
     * because the compound assignment on a long truncates each product.
     */
    private long retryDelay;
    /**
     * Sentinel of the circular request list; new links go right after it, so walking prev from it
     * visits the oldest request first.
     */
    private BalanceLink queue;
    /**
     * Generated fresh on each construction and used to encrypt the saved queue; the saved file
     * carries its own key pair, which loadQueue checks against instead.
     */
    private NaClKeyPair keyPair;
    /**
     * Supplies the "balances" entry from the cache folder or, failing that, from the bundled asset
     * of this name.
     */
    private CacheStore cache = new CacheStore("CBStoreCache");
    
    /**
     * QUEUED links wait to be sent, PROCESSING links have a request in flight, and ROOT_LINK marks
     * the sentinel that ends every walk.
     */
    private enum LinkState { QUEUED, PROCESSING, ROOT_LINK }
    
    private interface LinkVisitor {
        void visit(BalanceLink link);
    }
    
    private static class BalanceLink {
        BalanceLink next;
        BalanceLink prev;
        LinkState state;
        ApiRequest request;
        JSONObject offsets;
        
        /**
         * An empty list is the sentinel pointing at itself in both directions.
         */
        static BalanceLink createRoot() {
            BalanceLink root = new BalanceLink();
            root.next = root;
            root.prev = root;
            root.state = LinkState.ROOT_LINK;
            return root;
        }
        
        /**
         * Inserts the link directly after root, making it the newest; it starts QUEUED and is not
         * sent here.
         */
        static BalanceLink createLink(BalanceLink root, ApiRequest request, JSONObject offsets) {
            BalanceLink link = new BalanceLink();
            link.state = LinkState.QUEUED;
            link.request = request;
            link.offsets = offsets;
            
            link.prev = root;
            link.next = root.next;
            root.next.prev = link;
            root.next = link;
            
            return link;
        }
        
        /**
         * Walks from the oldest link toward the newest and returns the first one still QUEUED, or
         * null once the walk reaches the sentinel, so a list whose links are all PROCESSING yields
         * null.
         */
        static BalanceLink findQueued(BalanceLink root) {
            BalanceLink link;
            for (link = root.prev; link != root && link.state != LinkState.ROOT_LINK; link = link.prev) {
                if (link.state == LinkState.QUEUED) {
                    break;
                }
            }
            
            return link == root || link.state == LinkState.ROOT_LINK ? null : link;
        }
        
        /**
         * Splices the link out by joining its neighbours; the link's own pointers are left
         * unchanged.
         */
        static void unlink(BalanceLink link) {
            link.prev.next = link.next;
            link.next.prev = link.prev;
        }
        
        /**
         * Visits links oldest first and stops at the sentinel, so the visitor never receives the
         * root.
         */
        static void forEachLink(BalanceLink root, LinkVisitor visitor) {
            BalanceLink link = root.prev;
            while (link != root && link.state != LinkState.ROOT_LINK) {
                visitor.visit(link);
                link = link.prev;
            }
        }
    }
    
    /**
     * Posted by scheduleRetry; it resends only the oldest queued link and does nothing when none
     * is queued, because sendLink ignores null.
     */
    private Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            synchronized (CBStoreBalanceManager.this) {
                BalanceLink link = BalanceLink.findQueued(queue);
                sendLink(link);
            }
        }
    };
    
    /**
     * Order matters: balances must exist before loadCache copies them, and the API client and
     * sentinel must exist before loadQueue re-encrypts with the server key and relinks saved
     * requests.
     */
    protected CBStoreBalanceManager() {
        // load balances from local storage, or create empty balances object
        SharedPreferences prefs = PreferencesProvider.getPreferences();
        String json = prefs.getString("CBStoreBalances", null);
        // Unparsable stored JSON leaves balances null, so the empty fallback below takes over.
        if (json != null) {
            try {
                balances = CBStoreBalances.create(new JSONObject(json));
            }
            catch (Exception e) {
            }
        }
        if (balances == null) {
            balances = CBStoreBalances.create(null);
        }
        
        // The loader here always reports failure, so this synchronously reads the cached file or
        // bundled asset and overwrites matching currencies before the rest of the constructor
        // runs.
        loadCache();
        
        // create callback set
        callbacks = new HashSet<CBStore.CBStoreBalancesCallback>();
        
        // create api object
        api = new ApiClient("https://live.chartboost.com", "CBStoreBalanceManager");
        api.setSigned(true);
        api.setEncrypted(true);
        
        retryDelay = retryDelaySeconds;
        
        queue = BalanceLink.createRoot();
        
        keyPair = NaCl.keypair();
        // Restored links stay QUEUED; they are sent only when retryQueued runs after a later
        // success or retryTask fires.
        loadQueue();
    }
    
    /**
     * Pending requests are saved whenever the app pauses or stops, so the next constructor can
     * reload them.
     */
    protected void onPause() {
        saveQueue();
    }
    
    protected void onStop() {
        saveQueue();
    }
    
    /**
     * Does nothing when the server's balances equal the confirmed ones, so callbacks fire only on
     * a real change; commit writes the preferences synchronously before callbacks run.
     */
    protected void updateBalances(JSONObject json) {
        // if balances changed, convert to balance object and store in local bookkeeping, then alert callbacks
        if (!JsonComparer.areEqual(json, balances.getJSON())) {
            balances.reload(json);
            PreferencesProvider.getPreferences().edit().putString("CBStoreBalances", balances.toString()).commit();
            
            // notify callbacks
            notifyCallbacks();
        }
    }
    
    protected void removeCallback(CBStore.CBStoreCallback callback) {
        synchronized (callbacks) {
            // verify callback exists
            if (callbacks.contains(callback)) {
                callbacks.remove(callback);
            }
        }
    }
    
    protected void clearCallbacks() {
        synchronized (callbacks) {
            callbacks.clear();
        }
    }
    
    /**
     * The new callback receives the current provisional balances at once, outside the callback
     * lock.
     */
    protected void addCallback(CBStore.CBStoreBalancesCallback callback) {
        // insert callback
        synchronized (callbacks) {
            callbacks.add(callback);
        }
        callback.onBalancesUpdate(getBalances());
    }
    
    /**
     * Callbacks are notified before the request is sent, so they see the offset applied
     * immediately; it stays counted until the link is unlinked.
     */
    public synchronized void enqueue(ApiRequest request, JSONObject offsets) {
        request.setClient(api);
        BalanceLink link = BalanceLink.createLink(queue, request, offsets);
        notifyCallbacks();
        sendLink(link);
    }
    
    /**
     * Marks the link PROCESSING so findQueued and retryQueued skip it while the request is in
     * flight, and requires a success status with an optional balances object in the response.
     */
    private void sendLink(final BalanceLink link) {
        if (link != null) {
            ApiRequest request = link.request;
            
            link.state = LinkState.PROCESSING;
            
            request.setFormat(JsonBuilder.isObject(new JsonBuilder.Field[]{
                                    JsonBuilder.field("status", ApiClient.STATUS_SUCCESS),
                                    JsonBuilder.field("balances", JsonBuilder.optional(StoreSchemas.balancesSchema))}));
            
            api.send(request, new ApiClient.ResponseCallback() {
                // The link is unlinked before balances are updated, so the notification that
                // follows no longer adds its offset; retryQueued then resets the backoff and
                // resends all queued links.
                @Override
                public void onResponse(JSONObject response, ApiRequest request) {
                    // remove link from queue
                    removeLink(request);
                    
                    // check for updated balances
                    JSONObject balances = response.optJSONObject("balances");
                    if (balances != null) {
                        updateBalances(balances);
                    }
                    
                    // send any queued links
                    retryQueued();
                }
                
                private void removeLink(ApiRequest request) {
                    synchronized (CBStoreBalanceManager.this) {
                        BalanceLink.unlink(link);
                    }
                }
                
                // A null error counts as retryable: the link returns to QUEUED and a delayed retry
                // is posted, while any other error drops the link along with its offset.
                @Override
                public void onError(ApiRequest request, ApiError error) {
                    // remove link if error is not retry-able
                    if (error == null || error.isRetryable()) {
                        link.state = LinkState.QUEUED;
                        scheduleRetry();
                    }
                    else {
                        removeLink(request);
                    }
                }
            });
        }
    }
    
    /**
     * Returns a copy of the confirmed balances with the offsets of every pending link added,
     * whether QUEUED or PROCESSING, oldest first; the copy is taken before locking, only the queue
     * walk is synchronized.
     */
    public CBStoreBalances getBalances() {
        final CBStoreBalances copy = balances.copy();
        
        synchronized (this) {
            BalanceLink.forEachLink(queue, new LinkVisitor() {
                @Override
                public void visit(BalanceLink link) {
                    copy.addBalances(link.offsets);
                }
            });
        }
        
        return copy;
    }
    
    /**
     * Builds the balance snapshot once and calls back over a copy of the set, so callbacks can add
     * or remove themselves during notification without a ConcurrentModificationException.
     */
    private void notifyCallbacks() {
        CBStoreBalances copy = getBalances();
        
        HashSet<CBStore.CBStoreBalancesCallback> callbacksCopy;
        synchronized (callbacks) {
            callbacksCopy = new HashSet<CBStore.CBStoreBalancesCallback>(callbacks);
        }
        for (CBStore.CBStoreBalancesCallback callback : callbacksCopy) {
            callback.onBalancesUpdate(copy);
        }
    }
    
    /**
     * Serializes each link's request and offsets oldest first, then encrypts that text with the
     * server public key, the client private key and a fresh 24-byte nonce. The file holds the
     * text, ciphertext, nonce and client key pair, all wrapped in Base64, so loadQueue can
     * recompute and compare the ciphertext.
     */
    private void saveQueue() {
        final JSONArray queued = new JSONArray();
        synchronized (this) {
            BalanceLink.forEachLink(queue, new LinkVisitor() {
                @Override
                public void visit(BalanceLink link) {
                    JSONObject json = JsonHelper.build(
                                                   JsonHelper.pair("request", link.request.toJSON()),
                                                   JsonHelper.pair("offsets", link.offsets));
                    queued.put(json);
                }
            });
        }
        
        File queueFile = getQueueFile();
        
        // encrypt queued data
        String dataString = queued.toString();
        byte[] nonce = NaCl.randombytes(24);
        byte[] encryptedBytes = NaCl.encrypt(dataString.getBytes(), nonce, api.getPublicKey(), keyPair.privateKey);
        
        // write reloadable data object
        JSONObject backup = new JSONObject();
        try {
            backup.put("balanceData", dataString);
            backup.put("balanceDataX", Base64Codec.encode(encryptedBytes));
            backup.put("nonce", Base64Codec.encode(nonce));
            backup.put("keyClientPublic", Base64Codec.encode(keyPair.publicKey));
            backup.put("keyClientPrivate", Base64Codec.encode(keyPair.privateKey));
            
            FileUtils.write(queueFile, Base64Codec.encode(backup.toString().getBytes()).getBytes());
        }
        catch (Exception e) {
            // On failure no file is written and the queue is only logged.
            Log.e("CBStoreBalanceManager", "Error: Balance queue not serialized: " + queued);
        }
    }
    
    /**
     * Accepts saved data only if re-encrypting it with the stored nonce and client private key
     * reproduces the stored ciphertext; a mismatch returns with nothing loaded. Entries are
     * relinked in saved order, and because createLink inserts at the head, the oldest saved entry
     * ends up oldest again.
     */
    private void loadQueue() {
        String dataString = null;
        
        try {
            File queueFile = getQueueFile();
            
            // read raw data
            String backupString = new String(Base64Codec.decode(FileUtils.read(queueFile)));
            JSONObject backup = new JSONObject(backupString);
            
            dataString = backup.getString("balanceData");
            String dataEncryptedString = backup.getString("balanceDataX");
            byte[] nonce = Base64Codec.decode(backup.getString("nonce"));
            
            NaClKeyPair newKeyPair = new NaClKeyPair();
            newKeyPair.publicKey = Base64Codec.decode(backup.getString("keyClientPublic"));
            newKeyPair.privateKey = Base64Codec.decode(backup.getString("keyClientPrivate"));
            
            byte[] generatedEncryptedBytes = NaCl.encrypt(dataString.getBytes(), nonce, api.getPublicKey(), newKeyPair.privateKey);
            
            // compare data for match
            String generatedEncryptedString = Base64Codec.encode(generatedEncryptedBytes);
            if (!dataEncryptedString.equals(generatedEncryptedString)) {
                return;
            }
        }
        catch (Exception e) {
        }
        
        if (dataString != null) {
            JSONArray queued;
            try {
                queued = new JSONArray(dataString);
            }
            catch (JSONException e) {
                // A malformed array loads nothing instead of throwing.
                queued = new JSONArray();
            }
            
            synchronized (this) {
                for (int i = 0; i < queued.length(); i++) {
                    JSONObject json = queued.optJSONObject(i);
                    // Entries that are not objects are skipped.
                    if (json != null) {
                        ApiRequest request = ApiRequest.fromJSON(json.optJSONObject("request"));
                        BalanceLink.createLink(queue, request, json.optJSONObject("offsets"));
                    }
                }
            }
        }
    }
    
    /**
     * The queue lives under the app's files directory rather than the cache directory, so it is
     * not removed when the system clears cache; the folder is created on demand.
     */
    private File getQueueFile() {
        Context context = Chartboost.sharedChartboost().getContext();
        File folder = new File(context.getFilesDir(), "__chartboost");
        folder = new File(folder, "CBBalanceQueueFolder");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        
        return new File(folder, "CBStoreBalances");
    }
    
    /**
     * Resets the backoff and resends every QUEUED link oldest first; links already in flight are
     * left alone.
     */
    private void retryQueued() {
        retryDelay = retryDelaySeconds;
        
        synchronized (this) {
            BalanceLink.forEachLink(queue, new LinkVisitor() {
                @Override
                public void visit(BalanceLink link) {
                    if (link.state == LinkState.QUEUED) {
                        sendLink(link);
                    }
                }
            });
        }
    }
    
    /**
     * Posts retryTask after the current delay converted to milliseconds, then lengthens the delay
     * for the next failure.
     */
    private void scheduleRetry() {
        Chartboost cb = Chartboost.sharedChartboost();
        cb.getHandler().postDelayed(retryTask, retryDelay * 1000);
        retryDelay *= 1.5;
    }
    
    /**
     * Applies cached values only to currencies the balances already define, each as a float with 0
     * for non-numeric values; e.g. cache {"gold": 5, "gems": 2} over balances holding only gold
     * sets gold to 5 and ignores gems. The result replaces balances as a new object.
     */
    private void loadCache() {
        cache.load("balances", new CacheStore.CacheLoader() {
            @Override
            public void load(CacheStore.LoadCallback callback) {
                callback.onResult(false, null);// report failure so the cached copy or bundled asset is read
            }
        }, new CacheStore.ResultCallback() {
            @Override
            public void onResult(boolean success, JSONObject json) {
                if (success) {
                    CBStoreBalances newBalances = balances.copy();
                    JSONArray keys = json.names();
                    // names() is null for an empty object, so len falls to 0 and nothing changes.
                    for (int i = 0, len = keys == null ? 0 : keys.length(); i < len; ++i) {
                        String key = keys.optString(i, null);
                        if (key != null && newBalances.hasCurrency(key)) {
                            newBalances.setBalance(key, (float)json.optDouble(key, 0));
                        }
                    }
                    
                    balances = newBalances;
                }
            }
        });
    }
}
