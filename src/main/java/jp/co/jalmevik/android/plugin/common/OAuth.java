/*
 * Builds an OAuth 1.0 Authorization header value for a POST to a given URL using HMAC-SHA1. It
 * splits the URL into a base and a query, then puts the fixed oauth_* parameters and the URL's
 * query parameters into one sorted map. That map is percent-encoded into the signature base
 * string, which is signed with the consumer and token secrets. The header then lists the oauth_*
 * parameters and the signature. Each call makes a fresh timestamp and nonce, so two headers for
 * the same URL differ.
 */
package jp.co.jalmevik.android.plugin.common;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class OAuth {

    /**
     * 現在日時から unixTimeを生成する
     *
     * @return int unixTime
     */
    private static int getUnixTime() {
        // Seconds since the epoch: the millisecond clock divided by 1000 and truncated, then
        // narrowed to int.
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static String oAuthorizationHeader(String url) throws Exception {

        // OAuth用データ
        String consumerkey = "YOUR_CONSUMER_KEY";
        String consumerSecret = "YOUR_CONSUMER_SECRET";
        String oauthToken = "YOUR_OAUTH_TOKEN";
        String oauthTokenSecret = "YOUR_OAUTH_TOKEN_SECRET";
        String method = "POST";
        String urlStr;
        String urlParam;

        String[] tmpStr = url.split("(?<=/)\\Q?\\E");
        String[] tmpStr2 = tmpStr[0].split("\\Q?\\E");
        urlStr = tmpStr2[0];
        if (tmpStr2.length == 2) {
            urlParam = tmpStr2[1];
        } else if (tmpStr.length == 2) {
            urlParam = tmpStr[1];
        } else {
            urlParam = "";
        }
        LogUtil.d(OAuth.class, "urlStr=" + urlStr);

        // Sorted by key, so both the signed parameter list and the final header come out in
        // alphabetical order.
        SortedMap<String, String> oauthParams = new TreeMap<String, String>();
        oauthParams.put("oauth_timestamp", String.valueOf(getUnixTime()));
        oauthParams.put("oauth_consumer_key", consumerkey);
        oauthParams.put("oauth_signature_method", "HMAC-SHA1");
        oauthParams.put("oauth_nonce", UUID.randomUUID().toString());
        oauthParams.put("oauth_version", "1.0");
        oauthParams.put("oauth_token", oauthToken);

        // oauth_signatureの生成
        String paramStr = "";
        // Map#keySet()やentrySet()やvalue()Collection系の取得メソッドでのキー値の取得順は不定となる
        // 出力時にすべてSortedMap(TreeMap)に変換することにより認証時に必要なソート済のmapを生成
        TreeMap<String, String> paramaters = new TreeMap<String, String>();
        // 現在の oauth のパラメータを格納しておく
        for (Map.Entry<String, String> param : oauthParams.entrySet()) {
            paramaters.put(param.getKey(), param.getValue());
        }
        // URIクラスを用いてURLを解析
        URI uri = new URI(url);
        // URLEncodedUtilsクラスで、URIからGETパラメータを取得
        Iterator<NameValuePair> paramIterator = URLEncodedUtils.parse(uri, "UTF-8").iterator();
        // paramatersに格納
        while (paramIterator.hasNext()) {
            NameValuePair entry = paramIterator.next();
            // Query parameters join the oauth ones in the same sorted map. A query name equal to
            // an oauth key replaces that value in the signature only, and for a repeated name the
            // last value wins.
            paramaters.put(entry.getName(), entry.getValue());
        }
        // String 型からNameValuePair 型に入れ替え
        Set<Map.Entry<String, String>> objSet = paramaters.entrySet();
        // The sorted pairs are percent-encoded (RFC 3986) below, and that encoded query is encoded
        // once more inside the signature base string.
        List<NameValuePair> newNameValue = new ArrayList<NameValuePair>();
        Iterator<Map.Entry<String, String>> entryIterator = objSet.iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<String, String> entry = entryIterator.next();
            String key = entry.getKey();
            String value = entry.getValue();
            newNameValue.add(new BasicNameValuePair(key, value));
        }
        // エンコード処理 (値のないパラメータは空の値)
        String convQuery = "";
        for (NameValuePair pair : newNameValue) {
            convQuery += "&" + urlEncode(pair.getName()) + "="
                    + urlEncode(pair.getValue() == null ? "" : pair.getValue());
        }
        // Drops the leading '&'. The map always holds the six oauth entries, so the string is
        // never empty here.
        convQuery = convQuery.substring(1);

        for (Map.Entry<String, String> param : oauthParams.entrySet()) {
            paramStr += "&" + param.getKey() + "=" + param.getValue();
        }
        paramStr = paramStr.substring(1);
        // 結果は使われない
        paramStr = paramStr + "&" + urlParam;

        // 署名する文字列の作成
        String base_str = method + "&" + urlEncode(urlStr) + "&" + urlEncode(convQuery);
        LogUtil.d(OAuth.class, "base_str=" + base_str);

        // 秘密鍵の作成
        String secret = urlEncode(consumerSecret) + "&" + urlEncode(oauthTokenSecret);
        // The key is the encoded consumer secret, '&', then the encoded token secret. getBytes
        // here and on the base string uses the platform default charset.
        SecretKeySpec sk = new SecretKeySpec(secret.getBytes(), "HmacSHA1");

        // 取得した秘密鍵でbase_strに署名
        Mac mac = Mac.getInstance(sk.getAlgorithm());
        mac.init(sk);
        byte[] rawHmac = mac.doFinal(base_str.getBytes());
        // Base64 encoding
        String signature = Base64.encodeToString(rawHmac, Base64.DEFAULT);
        // Base64.DEFAULT inserts line breaks. Removing them keeps the signature on one
        // header line; a 20-byte HMAC gives 28 characters.
        signature = signature.replaceAll("\n", "");
        // signatureをoAuthHeaderに追加
        oauthParams.put("oauth_signature", signature);
        // Rebuilds paramStr as the header list: the seven oauth entries, signature included,
        // sorted, with values encoded and quoted and joined by ', '.
        paramStr = "";
        for (Map.Entry<String, String> param : oauthParams.entrySet()) {
            paramStr = paramStr + ", " + param.getKey() + "=\"" + urlEncode(param.getValue()) + "\"";
        }
        // Drops the leading ', ', giving for example OAuth oauth_consumer_key="...",
        // oauth_nonce="...", and so on.
        paramStr = paramStr.substring(2);
        return "OAuth " + paramStr;
    }

    /**
     * URLエンコード (RFC 3986) を行う。
     *
     * @param string String 変換対象
     * @return String 変換後
     */
    private static String urlEncode(String string) {
        try {
            // URLEncoder does form encoding, so its output is adjusted to RFC 3986: "a b*~"
            // becomes a+b*%7E, then a%20b%2A~.
            return URLEncoder.encode(string, "UTF-8").replace("+", "%20").replace("*", "%2A")
                    .replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected; rethrowing it
            // unchecked spares callers a catch.
            throw new RuntimeException(e);
        }
    }

}
