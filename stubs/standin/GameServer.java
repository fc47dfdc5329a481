/*
 * Stand-in for the game's server (not rebuilt here): the login, push-registration and purchase
 * routes the plug-in calls, on 127.0.0.1. It sells the products it is given, issues payloads and
 * applies a purchase's effect once for a payload it issued. Its caller can read the sessions,
 * registrations and Authorization headers it holds, and give the login other cookies to set.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer extends LocalServer {
    /** social_id to the PHPSESSID of its last login. */
    public final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    /** social_id to its GCM registration id. */
    public final Map<String, String> registrations = new ConcurrentHashMap<String, String>();
    /** Path to the Authorization header of its last request. */
    public final Map<String, String> authorizations = Collections.synchronizedMap(new HashMap<String, String>());
    /** Other cookies ("name=value") that the login sets beside its session cookie. */
    public final List<String> loginCookies = new CopyOnWriteArrayList<String>();
    /** product_id to {title, price, point}. */
    private final Map<String, String[]> mProducts = new LinkedHashMap<String, String[]>();
    /** Payloads issued and not yet used, to the social_id they were issued to. */
    private final Map<String, String> mPayloads = new ConcurrentHashMap<String, String>();

    public GameServer(int port) {
        super(port);
    }

    public synchronized void addProduct(String productId, String title, String price, String point) {
        mProducts.put(productId, new String[] {title, price, point});
    }

    @Override
    protected synchronized void handle(HttpExchange exchange, byte[] body) throws Exception {
        Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
        form.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        String socialId = form.get("social_id");
        String path = exchange.getRequestURI().getPath();
        authorizations.put(path, String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        if (path.equals("/login")) {
            String sessionId = UUID.randomUUID().toString().replace("-", "");
            sessions.put(socialId, sessionId);
            for (String cookie : loginCookies) {
                exchange.getResponseHeaders().add("Set-Cookie", cookie + "; path=/");
            }
            exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sessionId + "; path=/");
            respond(exchange, 200, "");
        } else if (path.equals("/login/registnotify")) {
            registrations.put(socialId, form.get("registration"));
            respond(exchange, 200, "");
        } else if (path.equals("/login/unregistnotify")) {
            registrations.remove(socialId);
            respond(exchange, 200, "");
        } else if (path.equals("/purchase/menu_list")) {
            JSONArray menu = new JSONArray();
            for (Map.Entry<String, String[]> product : mProducts.entrySet()) {
                menu.put(new JSONObject().put("product_id", product.getKey())
                        .put("title", product.getValue()[0]).put("price", product.getValue()[1]));
            }
            respond(exchange, 200, menu.toString());
        } else if (path.equals("/purchase/andutl") && "1".equals(form.get("utl"))) {
            String payload = UUID.randomUUID().toString();
            mPayloads.put(payload, socialId);
            respond(exchange, 200, new JSONObject().put("Type", "typeSn").put("Vals", payload).toString());
        } else if (path.equals("/purchase/andutl") && "3".equals(form.get("utl"))) {
            respond(exchange, 200, applyEffect(socialId, form).toString());
        } else {
            respond(exchange, 404, "");
        }
    }

    private JSONObject applyEffect(String socialId, Map<String, String> form) throws Exception {
        JSONObject purchase = new JSONObject(form.get("signed_data"));
        String productId = purchase.optString("productId");
        String[] product = mProducts.get(productId);
        String payload = form.get("payload");
        if (product == null || payload == null || !socialId.equals(mPayloads.get(payload))) {
            return new JSONObject().put("Vals", "exception");
        }
        mPayloads.remove(payload);
        return new JSONObject().put("Vals", purchase.optString("orderId"))
                .put("Price", new JSONObject().put(productId, product[1]))
                .put("Point", new JSONObject().put(productId, product[2]));
    }
}
