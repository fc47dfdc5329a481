/*
 * Stand-in for Twitter's API (a sign-in service, not rebuilt here), on 127.0.0.1: the OAuth 1.0a
 * steps twitter4j takes (request token, the user's approval as a redirect to the callback, access
 * token) and the two status updates. Its caller can read what was posted.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class TwitterServer extends LocalServer {
    private static final Pattern OAUTH_FIELD = Pattern.compile("(oauth_\\w+)=\"([^\"]*)\"");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]+)\"");

    /** The text of each status posted, oldest first. */
    public final List<String> statuses = Collections.synchronizedList(new ArrayList<String>());
    /** The size in bytes of each media file posted, oldest first. */
    public final List<Integer> mediaSizes = Collections.synchronizedList(new ArrayList<Integer>());

    /** Request token to its callback, then to its verifier once approved. */
    private final Map<String, String> mCallbacks = new ConcurrentHashMap<String, String>();
    private final Map<String, String> mVerifiers = new ConcurrentHashMap<String, String>();
    private final Set<String> mAccessTokens = ConcurrentHashMap.newKeySet();

    public TwitterServer(int port) {
        super(port);
    }

    @Override
    protected void handle(HttpExchange exchange, byte[] body) throws Exception {
        // The request's fields: query, form body, and the OAuth header's.
        Map<String, String> fields = parseForm(exchange.getRequestURI().getRawQuery());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        boolean multipart = contentType != null && contentType.startsWith("multipart/");
        if (!multipart) {
            fields.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher field = OAUTH_FIELD.matcher(authorization == null ? "" : authorization);
        while (field.find()) {
            fields.putAll(parseForm(field.group(1) + "=" + field.group(2)));
        }
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/oauth/request_token")) {
            String token = UUID.randomUUID().toString();
            mCallbacks.put(token, fields.get("oauth_callback"));
            respond(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID()
                    + "&oauth_callback_confirmed=true");
        } else if (path.endsWith("/oauth/authorize")) {
            String token = fields.get("oauth_token");
            String callback = token == null ? null : mCallbacks.get(token);
            if (callback == null) {
                respond(exchange, 401, "unknown request token");
                return;
            }
            // Unlike Twitter, which shows the user a sign-in and approval page, this stub approves
            // any known request token at once and redirects straight to the stored callback.
            String verifier = UUID.randomUUID().toString();
            mVerifiers.put(token, verifier);
            exchange.getResponseHeaders().add("Location",
                    callback + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
            respond(exchange, 302, "");
        } else if (path.endsWith("/oauth/access_token")) {
            String verifier = mVerifiers.remove(String.valueOf(fields.get("oauth_token")));
            if (verifier == null || !verifier.equals(fields.get("oauth_verifier"))) {
                respond(exchange, 401, "invalid verifier");
                return;
            }
            String accessToken = UUID.randomUUID().toString();
            mAccessTokens.add(accessToken);
            // Every access token is issued for the same fixed user id and screen name, whoever
            // signs in.
            respond(exchange, 200, "oauth_token=" + accessToken + "&oauth_token_secret="
                    + UUID.randomUUID() + "&user_id=1&screen_name=player");
        } else if (!mAccessTokens.contains(String.valueOf(fields.get("oauth_token")))) {
            respond(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
        } else if (path.endsWith("/statuses/update.json")) {
            postStatus(exchange, fields.get("status"));
        } else if (path.endsWith("/statuses/update_with_media.json")) {
            String status = null;
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
            // ISO-8859-1 keeps one char per byte, so a part's length is its size in bytes.
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                Matcher name = PART_NAME.matcher(headerEnd < 0 ? "" : part.substring(0, headerEnd));
                if (!name.find()) {
                    continue;
                }
                String content = part.substring(headerEnd + 4, part.length() - 2);
                if (name.group(1).equals("status")) {
                    status = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                } else if (name.group(1).startsWith("media")) {
                    mediaSizes.add(content.length());
                }
            }
            postStatus(exchange, status);
        } else {
            respond(exchange, 404, "");
        }
    }

    private void postStatus(HttpExchange exchange, String text) throws Exception {
        statuses.add(text);
        // The id is simply the count of statuses posted so far, and the reply holds only id and
        // text, not Twitter's full status object.
        respond(exchange, 200, new JSONObject().put("id", statuses.size()).put("text", text).toString());
    }
}
