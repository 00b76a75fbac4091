/*
 * Sends store requests over HTTP POST. send queues each request on one daemon worker thread, so
 * requests run one at a time in the order sent. perform builds the body, which is optionally boxed
 * and signed, posts it, parses the JSON answer and checks it against the request's format. The
 * outcome, a JSONObject or an ApiError, is posted back through Chartboost's main-thread Handler to
 * the callback. The server URL is reread from the system property on construction and on refresh.
 */
package com.chartboost.sdk.impl;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Libraries.JsonBuilder;
import com.chartboost.sdk.Libraries.JsonHelper;
import com.chartboost.sdk.Libraries.NaCl;
import com.chartboost.sdk.Libraries.NaClKeyPair;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Posts requests to the store server one at a time off the main thread, and answers on the main
 * thread. The system property "cbstore.server" points it at another server than the one it is
 * given, such as a stand-in on this machine.
 */
public class ApiClient
{
    /**
     * The status that a successful answer carries.
     */
    public static final JsonBuilder.Validator STATUS_SUCCESS = JsonBuilder.isOneOf(200).withMessage("status must be 200");

    public static final String SERVER_SETTING = "cbstore.server";
    private static final String SERVER_PUBLIC_KEY = "STiJTUMN2vKpkDmAZ85KZRhGWvIUAJHCT3iWMLuLDGs=";

    public interface ResponseCallback
    {
        void onResponse(JSONObject response, ApiRequest request);
        void onError(ApiRequest request, ApiError error);
    }

    /**
     * Kept so that refresh can fall back to it when the system property is not set.
     */
    private final String givenUrl;
    /**
     * volatile because refresh and setEnabled may run on the caller's thread while perform reads
     * these values on the worker thread.
     */
    private volatile String baseUrl;
    private volatile boolean enabled = true;
    private boolean signed = false;
    private boolean encrypted = false;
    /**
     * Each client makes its own key pair, and the public half goes out with every encrypted body
     * so the server can open the box.
     */
    private final NaClKeyPair keyPair = NaCl.keypair();
    private final ExecutorService executor;

    public ApiClient(String baseUrl, final String name)
    {
        this.givenUrl = baseUrl;
        refresh();
        // The thread is a daemon, so a pending request does not keep the process alive.
        executor = Executors.newSingleThreadExecutor(new ThreadFactory()
        {
            public Thread newThread(Runnable runnable)
            {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * Signed requests carry an HMAC-SHA256 of their path and body, keyed by the app signature.
     */
    public void setSigned(boolean signed)
    {
        this.signed = signed;
    }

    /**
     * Encrypted requests carry their parameters boxed to the server's public key.
     */
    public void setEncrypted(boolean encrypted)
    {
        this.encrypted = encrypted;
    }

    public byte[] getPublicKey()
    {
        return Base64Codec.decode(SERVER_PUBLIC_KEY);
    }

    /**
     * Reads the server setting again, so a changed setting takes effect for the next request.
     */
    public void refresh()
    {
        baseUrl = System.getProperty(SERVER_SETTING, givenUrl);
    }

    public void send(final ApiRequest request, final ResponseCallback callback)
    {
        executor.execute(new Runnable()
        {
            public void run()
            {
                // This runs on the worker thread. The result is then handed to the main thread,
                // which needs Chartboost's singleton and its handler.
                final Object result = perform(request);
                Chartboost.sharedChartboost().getHandler().post(new Runnable()
                {
                    public void run()
                    {
                        if(result instanceof JSONObject)
                            callback.onResponse((JSONObject)result, request);
                        else
                            callback.onError(request, (ApiError)result);
                    }
                });
            }
        });
    }

    /**
     * The answer as a JSONObject when it passes the request's validator, else an ApiError.
     */
    private Object perform(ApiRequest request)
    {
        if(!enabled)
            return new ApiError(0, "client disabled");
        int status = 0;
        try
        {
            String body = request.getParams().toString();
            if(encrypted)
            {
                byte[] nonce = NaCl.randombytes(24);
                byte[] box = NaCl.encrypt(body.getBytes(StandardCharsets.UTF_8), nonce, getPublicKey(), keyPair.privateKey);
                // The plain parameters are replaced by a JSON object holding the Base64 box, nonce
                // and client public key, and signing then covers this encrypted body.
                body = JsonHelper.build(
                        JsonHelper.pair("box", Base64Codec.encode(box)),
                        JsonHelper.pair("nonce", Base64Codec.encode(nonce)),
                        JsonHelper.pair("key", Base64Codec.encode(keyPair.publicKey))).toString();
            }

            // The path is appended to the base URL as given, so the request path must supply its
            // own leading separator.
            HttpURLConnection connection = (HttpURLConnection)new URL(baseUrl + request.getPath()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json");
            if(request.getAppId() != null)
                connection.setRequestProperty("X-Store-App", request.getAppId());
            if(signed)
                connection.setRequestProperty("X-Store-Signature", sign(request.getAppSignature(), request.getPath() + "\n" + body));
            OutputStream out = connection.getOutputStream();
            try
            {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            finally
            {
                StreamUtils.close(out);
            }

            status = connection.getResponseCode();
            // For a status of 400 or more the error stream is read, so a JSON error body is still
            // parsed and checked. For example, a 404 answer whose body fails the format becomes
            // ApiError(404, problem).
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            JSONObject response = new JSONObject(new String(StreamUtils.readAll(in), StandardCharsets.UTF_8));
            JsonBuilder.Validator validator = request.getFormat();
            // A request with no format accepts any JSON object.
            String problem = validator == null ? null : validator.check(response);
            if(problem == null)
                return response;
            return new ApiError(status, problem);
        }
        catch(Exception e)
        {
            // No answer leaves the status at 0; a malformed answer keeps the status it came with.
            return new ApiError(status, String.valueOf(e));
        }
    }

    static String sign(String key, String text) throws Exception
    {
        Mac mac = Mac.getInstance("HmacSHA256");
        // The HMAC key is the UTF-8 bytes of the given signature string, and the MAC is returned
        // in Base64.
        mac.init(new SecretKeySpec(String.valueOf(key).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64Codec.encode(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
