// STAND-IN for the store server (see the class comment).
package standin;

import com.neilalexander.jnacl.crypto.curve25519xsalsa20poly1305;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the store server, which can't be had here: a small HTTP server on 127.0.0.1 that
 * serves one account from a JSON data file (views of items, IAP product ids, starting balances).
 * Balances and items' "purchased" marks change as earn, spend and purchase requests arrive.
 * It checks signed requests against the app's signature and opens boxed ones with the private key
 * that matches ApiClient's public key.
 * Start: mvn -q test-compile exec:java -Dcbstore.port=8080 (data file: -Dcbstore.data=stubs/store-data.json)
 */
public class StoreServer implements HttpHandler
{
    private static final Pattern ROUTE = Pattern.compile("/store/(info|views/([^/]+)/render|accounts/([^/]+)/(earn|spend)|items/([^/]+)/purchase)");

    private final HttpServer http;
    private final JSONObject apps;
    private final JSONObject balances;
    private final JSONArray iaps;
    private final JSONObject views;
    private final byte[] privateKey;

    public StoreServer(File dataFile, int port) throws IOException, JSONException
    {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        apps = data.getJSONObject("apps");
        balances = data.getJSONObject("balances");
        iaps = data.getJSONArray("iaps");
        views = data.getJSONObject("views");
        privateKey = Base64.getDecoder().decode(data.getString("private_key"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        http.start();
    }

    public int getPort()
    {
        return http.getAddress().getPort();
    }

    public void stop()
    {
        http.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        JSONObject answer;
        try
        {
            answer = answer(exchange);
        }
        catch(Exception e)
        {
            answer = status(400, "bad request: " + e.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer.optInt("status", 500), bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized JSONObject answer(HttpExchange exchange) throws Exception
    {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String appSignature = apps.optString(String.valueOf(exchange.getRequestHeaders().getFirst("X-Store-App")), null);
        String signature = exchange.getRequestHeaders().getFirst("X-Store-Signature");
        if(appSignature == null || (signature != null && !signature.equals(sign(appSignature, path + "\n" + body))))
            return status(401, "unknown app or bad signature");
        JSONObject params = new JSONObject(body);
        if(params.has("box"))
            params = open(params);
        if(params == null)
            return status(400, "box does not open");

        Matcher route = ROUTE.matcher(path);
        if(!route.matches())
            return status(404, "no such endpoint");
        if(route.group(1).equals("info"))
            return status(200, null).put("balances", balances).put("iaps", iaps);
        if(route.group(2) != null)
        {
            JSONArray items = views.optJSONArray(route.group(2));
            return items == null ? status(404, "no such view") : status(200, null).put("items", items);
        }
        if(route.group(3) != null)
        {
            double amount = params.getDouble("amount");
            if(route.group(4).equals("spend") && balances.optDouble(route.group(3), 0) < amount)
                return status(402, "insufficient funds");
            add(route.group(3), route.group(4).equals("spend") ? -amount : amount);
            return status(200, null).put("balances", balances);
        }
        return purchase(route.group(5), params);
    }

    private JSONObject purchase(String id, JSONObject params) throws JSONException
    {
        for(Iterator<String> names = views.keys(); names.hasNext(); )
        {
            JSONArray view = views.getJSONArray(names.next());
            for(int i = 0; i < view.length(); i++)
            {
                JSONObject item = view.getJSONObject(i);
                if(id.equals(item.optString("id", null)))
                    return purchase(item, view, params);
            }
        }
        return status(404, "no such item");
    }

    private JSONObject purchase(JSONObject item, JSONArray view, JSONObject params) throws JSONException
    {
        if(item.getString("purchase").equals("iap"))
        {
            if(params.optJSONObject("receipt") == null)
                return status(403, "an IAP item needs a receipt");
        }
        else
        {
            if(balances.optDouble(item.getString("currency"), 0) < item.getDouble("amount"))
                return status(402, "insufficient funds");
            add(item.getString("currency"), -item.getDouble("amount"));
        }
        if(item.getString("reward").equals("currency"))
            add(item.getString("reward_currency"), item.getDouble("reward_amount"));
        Object purchased = item.opt("purchased");
        item.put("purchased", purchased instanceof Number ? ((Number)purchased).intValue() + 1 : (Object)true);
        return status(200, null).put("item", item).put("balances", balances).put("view", view);
    }

    private void add(String currency, double amount) throws JSONException
    {
        balances.put(currency, balances.optDouble(currency, 0) + amount);
    }

    private JSONObject open(JSONObject boxed) throws JSONException
    {
        Base64.Decoder decoder = Base64.getDecoder();
        byte[] box = decoder.decode(boxed.getString("box"));
        byte[] message = new byte[box.length];
        if(curve25519xsalsa20poly1305.crypto_box_open(message, box, box.length, decoder.decode(boxed.getString("nonce")),
                decoder.decode(boxed.getString("key")), privateKey) != 0)
            return null;
        return new JSONObject(new String(message, 32, message.length - 32, StandardCharsets.UTF_8));
    }

    private static JSONObject status(int status, String message)
    {
        try
        {
            return new JSONObject().put("status", status).putOpt("message", message);
        }
        catch(JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static String sign(String key, String text) throws Exception
    {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static void main(String[] args) throws Exception
    {
        StoreServer server = new StoreServer(new File(System.getProperty("cbstore.data", "stubs/store-data.json")),
                Integer.getInteger("cbstore.port", 8080));
        System.out.println("Store server stand-in on http://127.0.0.1:" + server.getPort()
                + "; point the store at it with the system property cbstore.server");
    }
}
