/*
 * Holds one store entry parsed from server JSON. fromJSON reads every known field once, using null
 * or zero when a key is absent, and keeps the raw object so equality, toString and getCustomField
 * work on it directly. Enum fields are matched case-insensitively and become null when unknown,
 * except type, which falls back to ITEM.
 */
package com.chartboost.sdk.Store;

import com.chartboost.sdk.Libraries.JsonComparer;
import com.chartboost.sdk.Libraries.JsonHelper;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class CBStoreItem {
    
    /**
     * Details of the in-app purchase an item requires, filled only from an "iap" object; tier is 0
     * when missing.
     */
    public static final class CBStoreIAP {
        private String id;
        private String iapId;
        private int tier;
        
        public String getID() { return id; }
        public String getIapID() { return iapId; }
        public int getTier() { return tier; }
    }
    
    public enum PurchaseType { CURRENCY, IAP }
    
    public enum RewardType { CURRENCY, CONSUMABLE, PERMANENT, RESOURCE }
    
    public enum Type { ITEM, LABEL }
    
    /**
     * Raw source object; transient keeps it out of Java serialization, and equals compares it
     * rather than the parsed fields.
     */
    private transient JSONObject json;
    
    private String id;              // item id
    private String name;                   // item name
    private List<String> tags;             // item tags
    
    private boolean purchased;             // is item already purchased
    
    private PurchaseType purchaseType;     // item purchase type (currency or iap)
    private String currency;                    // required currency for purchase
    private float amount;                        // required amount for purchase
    private CBStoreIAP iap;             // required iap for purchase
    
    private RewardType rewardType;         // reward type
    private String rewardCurrency;              // reward currency
    private float rewardAmount;                  // reward currency amount
    
    private String view;                // view to load
    
    private Type type;
    private String text;
    
    private JSONObject meta;
    private String metaIcon;
    private String metaDescription;
    
    private CBStoreItem(JSONObject json) {
        this.json = json;
    }
    
    /**
     * Two items are equal when their JSON is equal, whatever their parsed fields; objects that are
     * not items are never equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        if (o instanceof CBStoreItem) {
            CBStoreItem other = (CBStoreItem)o;
            equal = JsonComparer.areEqual(json, other.json);
        }
        return equal;
    }
    
    @Override
    public String toString() {
        return json.toString();
    }
    
    /**
     * Missing strings become null and missing amounts 0; the meta text fields stay null without a
     * meta object, and iap stays null without an iap object.
     */
    protected static CBStoreItem fromJSON(JSONObject json) {
        CBStoreItem item = new CBStoreItem(json);
        
        item.id = json.optString("id", null);
        item.name = json.optString("name", null);
        item.tags = (List<String>) JsonHelper.toList(json.optJSONArray("tags"));
        
        item.purchased = json.optBoolean("purchased");
        
        item.meta = json.optJSONObject("meta");
        if (item.meta != null) {
            item.metaIcon = item.meta.optString("icon", null);
            item.metaDescription = item.meta.optString("description", null);
        }
        
        item.purchaseType = parseEnum(PurchaseType.class, json.optString("purchase", null));
        item.currency = json.optString("currency", null);
        item.amount = (float)json.optDouble("amount", 0);
        
        JSONObject iap = json.optJSONObject("iap");
        if (iap != null) {
            item.iap = new CBStoreIAP();
            item.iap.id = iap.optString("id", null);
            item.iap.iapId = iap.optString("iap_id", null);
            item.iap.tier = iap.optInt("tier");
        }
        
        item.rewardType = parseEnum(RewardType.class, json.optString("reward", null));
        item.rewardCurrency = json.optString("reward_currency", null);
        item.rewardAmount = (float)json.optDouble("reward_amount", 0);
        
        item.view = json.optString("view", null);
        
        // A missing or unrecognised type means ITEM, so getType never returns null for a parsed
        // item.
        item.type = parseEnum(Type.class, json.optString("type", null));
        if (item.type == null) {
            item.type = Type.ITEM;
        }
        item.text = json.optString("text", null);
        
        return item;
    }
    
    /**
     * Upper-cases with Locale.US so a value such as "iap" matches IAP in every locale, including
     * Turkish, where lower-case i would otherwise become a dotted capital; null or unknown names
     * yield null instead of throwing.
     */
    private static <T extends Enum<T>> T parseEnum(Class<T> clazz, String s) {
        T value;
        try {
            value = s == null ? null : Enum.valueOf(clazz, s.toUpperCase(Locale.US));
        }
        catch (IllegalArgumentException e) {
            value = null;
        }
        
        return value;
    }
    
    /**
     * Package code can replace the view name after parsing; this is the only setter.
     */
    protected void setView(String view) { this.view = view; }
    
    public String getID() { return id; }
    public String getName() { return name; }
    public List<String> getTags() { return tags; }
    
    public boolean getPurchased() { return purchased; }
    
    public PurchaseType getPurchaseType() { return purchaseType; }
    public String getCurrency() { return currency; }
    public float getAmount() { return amount; }
    public CBStoreIAP getIap() { return iap; }
    
    public RewardType getRewardType() { return rewardType; }
    public String getRewardCurrency() { return rewardCurrency; }
    public float getRewardAmount() { return rewardAmount; }
    
    public String getView() { return view; }
    
    public Type getType() { return type; }
    public String getText() { return text; }
    
    /**
     * Reads any key straight from the raw JSON, returning null when it is absent.
     */
    public String getCustomField(String field) {
        return json.optString(field, null);
    }
    
    public JSONObject getJSON() { return json; }
    
    public JSONObject getMeta() { return meta; };
    
    public String getMetaIcon() { return metaIcon; }
    public String getMetaDescription() { return metaDescription; }
    
}
