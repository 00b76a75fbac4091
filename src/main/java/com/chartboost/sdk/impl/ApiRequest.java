/*
 * Builds one store server call piece by piece. Parameters go into a single JSON object through
 * addParam, while credentials and an answer validator are set separately; the sender reads them
 * back through the package-private getters. toJSON and fromJSON let a request be stored and
 * rebuilt, but only the path, parameters and credentials survive, so the validator and client must
 * be set again after fromJSON.
 */
package com.chartboost.sdk.impl;

import android.content.Context;

import com.chartboost.sdk.Libraries.JsonBuilder;
import com.chartboost.sdk.Libraries.JsonHelper;
import com.chartboost.sdk.Libraries.PreferencesProvider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call to the store server: a path, the parameters posted as a JSON object, the app's
 * credentials, and the shape its answer must have.
 */
public class ApiRequest
{
    private final String path;
    /**
     * The same object is handed out by getParams and kept by fromJSON, so a later addParam changes
     * what the sender sees.
     */
    private final JSONObject params;
    private String appId;
    private String appSignature;
    private JsonBuilder.Validator format;
    private ApiClient client;

    public ApiRequest(String path)
    {
        this(path, new JSONObject());
    }

    private ApiRequest(String path, JSONObject params)
    {
        this.path = path;
        this.params = params;
    }

    public void addParam(String key, Object value)
    {
        try
        {
            // putOpt skips the entry when the converted value is null, so a null never adds or
            // clears a key; a JSONException is logged and only that parameter is dropped.
            params.putOpt(key, JsonHelper.toJson(value));
        }
        catch(JSONException e)
        {
            PreferencesProvider.logError(e);
        }
    }

    /**
     * Names the calling app by its package.
     */
    public void setContext(Context context)
    {
        addParam("bundle", context.getPackageName());
    }

    public void setCredentials(String appId, String appSignature)
    {
        this.appId = appId;
        this.appSignature = appSignature;
    }

    /**
     * The answer reaches onResponse only when it passes this validator.
     */
    public void setFormat(JsonBuilder.Validator format)
    {
        this.format = format;
    }

    public void setClient(ApiClient client)
    {
        this.client = client;
    }

    String getPath()
    {
        return path;
    }

    JSONObject getParams()
    {
        return params;
    }

    String getAppId()
    {
        return appId;
    }

    String getAppSignature()
    {
        return appSignature;
    }

    JsonBuilder.Validator getFormat()
    {
        return format;
    }

    /**
     * Path, parameters and credentials; the validator is set again by whoever sends it.
     */
    public JSONObject toJSON()
    {
        return JsonHelper.build(
                JsonHelper.pair("path", path),
                JsonHelper.pair("params", params),
                JsonHelper.pair("appId", appId),
                JsonHelper.pair("appSignature", appSignature));
    }

    public static ApiRequest fromJSON(JSONObject json)
    {
        // Missing or non-object params become an empty object, a missing path is not rejected, and
        // missing credentials stay null rather than becoming strings.
        JSONObject params = json.optJSONObject("params");
        ApiRequest request = new ApiRequest(json.optString("path"), params == null ? new JSONObject() : params);
        request.setCredentials(json.optString("appId", null), json.optString("appSignature", null));
        return request;
    }
}
