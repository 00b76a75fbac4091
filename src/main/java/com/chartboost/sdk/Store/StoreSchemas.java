/*
 * Declares JSON validators for store content: a label text entry, a store item and a balances map.
 * allSchemas accepts a value that matches either the text schema or the item schema. An item needs
 * id, name and purchased, plus one of the listed price forms and one of the listed reward forms.
 */
package com.chartboost.sdk.Store;

import com.chartboost.sdk.Libraries.JsonBuilder;

class StoreSchemas {

    /**
     * A text entry needs type equal to "label" and a string text.
     */
    protected static JsonBuilder.Validator textSchema = JsonBuilder.isObject(
            JsonBuilder.field("type", JsonBuilder.isOneOf("label")),
            JsonBuilder.field("text", JsonBuilder.isString())
    );

    /**
     * Passes only when all three parts pass: the common fields, a currency or IAP price form, and
     * a currency or consumable/permanent reward form. tags and meta may be absent, but purchased
     * must be a number or a boolean.
     */
    protected static JsonBuilder.Validator itemSchema = JsonBuilder.allOf(
            JsonBuilder.isObject(
                    JsonBuilder.field("id", JsonBuilder.isString()),
                    JsonBuilder.field("name", JsonBuilder.isString()),
                    JsonBuilder.field("tags", JsonBuilder.optional(JsonBuilder.isArrayOf(JsonBuilder.isString()))),
                    JsonBuilder.field("meta", JsonBuilder.optional(JsonBuilder.isObject(new JsonBuilder.Field[0]))),
                    JsonBuilder.field("purchased", JsonBuilder.anyOf(
                            JsonBuilder.isNumber(), JsonBuilder.isBoolean()
                    ))
            ),
            JsonBuilder.anyOf(
                    JsonBuilder.isObject(
                            JsonBuilder.field("purchase", JsonBuilder.isOneOf("currency")),
                            JsonBuilder.field("currency", JsonBuilder.isString()),
                            JsonBuilder.field("amount", JsonBuilder.isNumber())
                    ),
                    JsonBuilder.isObject(
                            JsonBuilder.field("purchase", JsonBuilder.isOneOf("iap")),
                            JsonBuilder.field("iap", JsonBuilder.isObject(
                                    JsonBuilder.field("id", JsonBuilder.isString()),
                                    JsonBuilder.field("iap_id", JsonBuilder.isString()),
                                    JsonBuilder.field("tier", JsonBuilder.isNumber())
                            ))
                    )
            ),
            JsonBuilder.anyOf(
                    JsonBuilder.isObject(
                            JsonBuilder.field("reward", JsonBuilder.isOneOf("currency")),
                            JsonBuilder.field("reward_currency", JsonBuilder.isString()),
                            JsonBuilder.field("reward_amount", JsonBuilder.isNumber())
                    ),
                    JsonBuilder.isObject(
                            JsonBuilder.field("reward", JsonBuilder.isOneOf("consumable", "permanent"))
                    )
            )
    );
    /**
     * Every value in the dictionary must be a number; a failure carries the given message.
     */
    protected static JsonBuilder.Validator balancesSchema = JsonBuilder.isDictionaryOf(
            JsonBuilder.isNumber()
    ).withMessage("must be valid balances dict");

    protected static JsonBuilder.Validator allSchemas = JsonBuilder.anyOf(textSchema, itemSchema);
}
