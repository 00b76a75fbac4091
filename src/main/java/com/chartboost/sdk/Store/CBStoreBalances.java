/*
 * Holds currency balances twice, as a JSONObject and as a map from currency to float, and updates
 * both on every change. reload rebuilds the map from a JSON object, while setBalance and
 * addBalances write to both. copy builds a new instance from JsonHelper.copy of the JSON. Readers
 * get a balance by currency, with 0 when absent, the currency list, or an iterator of
 * CBStoreBalance pairs.
 */
package com.chartboost.sdk.Store;

import com.chartboost.sdk.Libraries.JsonComparer;
import com.chartboost.sdk.Libraries.JsonHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing currency balances.
 */
public final class CBStoreBalances implements Iterable<CBStoreBalances.CBStoreBalance>
{
    private transient JSONObject json;
    private Map<String, Float> balances = new HashMap<String, Float>();
    private transient List<String> currencies = new ArrayList<String>();

    private CBStoreBalances(JSONObject balances)
    {
        reload(balances);
    }

    /**
     * A null argument is treated as an empty object. The given object is kept by reference, so
     * later setBalance and addBalances calls also change the caller's JSONObject. A value that
     * optDouble cannot read as a number is stored as 0.
     */
    protected void reload(JSONObject balances)
    {
        if(balances == null)
            balances = new JSONObject();
        json = balances;
        this.balances.clear();

        JSONArray names = json.names();
        int count = names == null ? 0 : names.length();
        for(int i = 0; i < count; i++)
        {
            String currency = names.optString(i, null);
            if(currency != null)
                this.balances.put(currency, (float)json.optDouble(currency, 0));
        }
    }

    protected static CBStoreBalances create(JSONObject balances)
    {
        return new CBStoreBalances(balances);
    }

    protected void setBalance(String currency, float balance)
    {
        balances.put(currency, balance);
        try { json.put(currency, balance); } catch(JSONException e) {}
    }

    /**
     * Retrieves JSON representation of this object
     *
     * @return JSONObject that represents balances
     */
    public JSONObject getJSON()
    {
        return json;
    }

    protected CBStoreBalances copy()
    {
        return CBStoreBalances.create(JsonHelper.copy(json));
    }

    /**
     * Adds each value onto the current balance, with an absent currency starting from 0. For
     * example, gold at 10 plus {"gold": -4} becomes 6. The sum is computed in float.
     */
    protected void addBalances(JSONObject toAdd)
    {
        JSONArray names = toAdd.names();
        int count = names == null ? 0 : names.length();
        for(int i = 0; i < count; i++)
        {
            String currency = names.optString(i, null);
            if(currency == null)
                continue;

            float adding = (float)toAdd.optDouble(currency, 0);
            float currentAmount = getBalance(currency);
            try { json.putOpt(currency, adding + currentAmount); } catch(JSONException e) {}
            balances.put(currency, adding + currentAmount);
        }
    }

    /**
     * Equality compares the JSON contents through JsonComparer, not the float map.
     */
    public boolean equals(Object o)
    {
        if(!(o instanceof CBStoreBalances))
            return false;
        return JsonComparer.areEqual(json, ((CBStoreBalances)o).json);
    }

    public String toString()
    {
        return json.toString();
    }

    /**
     * Returns one reused list that is refilled on every call, so a reference held from an earlier
     * call changes when this is called again.
     */
    public List<String> getCurrencies(){
        currencies.clear();
        currencies.addAll(balances.keySet());
        return currencies;
    }

    public boolean hasCurrency(String currency){
        return balances.containsKey(currency);
    }

    /**
     * Retrieves the balance for a particular currency.
     *
     * @param currency          The currency key for which to query a balance.
     * @return                  Float representing current balance for a particular currency.
     */
    public float getBalance(String currency)
    {
        // An unknown currency reads as 0, the same as a zero balance; hasCurrency tells the two
        // apart.
        Float amount = balances.get(currency);
        return amount == null ? 0.0f : amount.floatValue();
    }

    /**
     * Each next() builds a new CBStoreBalance from the current map entry. remove is refused, so
     * the map cannot be changed through the iterator.
     */
    public Iterator<CBStoreBalance> iterator()
    {
        final Iterator<Map.Entry<String, Float>> entries = balances.entrySet().iterator();
        return new Iterator<CBStoreBalance>()
        {
            public boolean hasNext()
            {
                return entries.hasNext();
            }

            public CBStoreBalance next()
            {
                Map.Entry<String, Float> entry = entries.next();
                return new CBStoreBalance(entry.getKey(), entry.getValue());
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };
    }

    //MARK: CBStoreBalance class
    /**
     * Container class encapsulating a particular currency and the held quantity of the currency.
     */
    public static final class CBStoreBalance
    {
        private String currency;
        private float amount;

        public CBStoreBalance(String currency, float amount)
        {
            this.currency = currency;
            this.amount = amount;
        }

        /**
         *
         * @return The currency related to this container.
         */
        public String getCurrency(){
            return currency;
        }

        /**
         *
         * @return The amount of stored currency.
         */
        public float getAmount(){
            return amount;
        }
    }
}
