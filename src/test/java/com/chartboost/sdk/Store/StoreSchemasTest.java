/*
 * Checks StoreSchemas against sample entries. allSchemas.check answers null when it accepts an
 * entry and a non-null message when it refuses one, and balancesSchema does the same for a
 * balances dict. The tests start from two valid items, one priced in currency and one sold as an
 * IAP. They vary one key at a time through with, so each refusal traces to that single change.
 */
package com.chartboost.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

public class StoreSchemasTest
{
    /**
     * Ends with ", " so that it can be spliced inside braces ahead of the keys that differ between
     * the currency item and the IAP item.
     */
    private static final String COMMON = "\"id\": \"sword\", \"name\": \"Sword\", \"purchased\": false, ";
    private static final String CURRENCY_ITEM = "{" + COMMON + "\"purchase\": \"currency\", \"currency\": \"gold\", \"amount\": 30, \"reward\": \"permanent\"}";
    private static final String IAP_ITEM = "{" + COMMON + "\"tags\": [\"pack\"], \"meta\": {}, \"purchase\": \"iap\", "
            + "\"iap\": {\"id\": \"p\", \"iap_id\": \"gems.pack.small\", \"tier\": 1}, "
            + "\"reward\": \"currency\", \"reward_currency\": \"gems\", \"reward_amount\": 50}";

    private static String check(String json) throws Exception
    {
        return StoreSchemas.allSchemas.check(new JSONObject(json));
    }

    /**
     * The item with one key's value replaced; null removes the key.
     */
    private static String with(String json, String key, Object value) throws Exception
    {
        // The result is serialized back to a string, so check parses it afresh, the same way as
        // the constants.
        return new JSONObject(json).put(key, value).toString();
    }

    @Test
    public void validEntriesPass() throws Exception
    {
        assertNull(check(CURRENCY_ITEM));
        // "purchased" is accepted as a number (here 2) as well as a boolean.
        assertNull(check(with(CURRENCY_ITEM, "purchased", 2)));
        assertNull(check(IAP_ITEM));
        assertNull(check("{\"type\": \"label\", \"text\": \"Best sellers\"}"));
    }

    @Test
    public void eachBranchRefuses() throws Exception
    {
        assertNotNull(check("{\"type\": \"banner\", \"text\": \"Best sellers\"}"));
        assertNotNull(check("{\"type\": \"label\", \"text\": 5}"));
        assertNotNull(check(with(CURRENCY_ITEM, "id", null)));
        // A string is not accepted where a boolean or a number is.
        assertNotNull(check(with(CURRENCY_ITEM, "purchased", "yes")));
        assertNotNull(check(with(CURRENCY_ITEM, "tags", "pack")));
        assertNotNull(check(with(CURRENCY_ITEM, "meta", "icon")));
        assertNotNull(check(with(CURRENCY_ITEM, "amount", null)));
        assertNotNull(check(with(CURRENCY_ITEM, "purchase", "barter")));
        // This iap object lacks "tier" but is otherwise the same as in IAP_ITEM, so the refusal
        // rests on that missing key.
        assertNotNull(check(with(IAP_ITEM, "iap", new JSONObject("{\"id\": \"p\", \"iap_id\": \"gems.pack.small\"}"))));
        assertNotNull(check(with(IAP_ITEM, "reward_amount", null)));
        assertNotNull(check(with(CURRENCY_ITEM, "reward", "gift")));
    }

    @Test
    public void balancesMustAllBeNumbers() throws Exception
    {
        assertNull(StoreSchemas.balancesSchema.check(new JSONObject("{\"gold\": 1, \"gems\": 2.5}")));
        assertEquals("must be valid balances dict", StoreSchemas.balancesSchema.check(new JSONObject("{\"gold\": \"1\"}")));
        // A null dict gets the same message as a dict with a non-number value; it does not throw.
        assertEquals("must be valid balances dict", StoreSchemas.balancesSchema.check(null));
    }
}
