/*
 * Builds an OAuth 1.0 HMAC-SHA1 Authorization header value for a POST to the given URL, using the
 * fixed credentials in AppValues. It splits off the URL's base, merges the oauth_ protocol
 * parameters with the URL's query parameters in sorted key order, and percent-encodes them into
 * the signature base string. It signs that string with a key made from the two secrets and returns
 * "OAuth " followed by the quoted oauth_ parameters and the signature.
 */
package jp.co.jalmevik.android.plugin;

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

import jp.co.jalmevik.android.plugin.common.LogUtil;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class OAuth {
	// UnixTimeStamp
	private static int getUnixTime() {
		// Milliseconds divided by 1000 gives whole seconds since the epoch, as oauth_timestamp
		// expects.
		return (int) (System.currentTimeMillis() / 1000L);
	}

	public static String oAuthorizationHeader(String url) throws Exception {
		// パラメータ表示のための変数
		String consumerkey =  AppValues.CONSUMERKEY;
		String consumerSecret = AppValues.CONSUMERSECRET;
		String oauthToken = AppValues.TOKEN;
		String oauthTokenSecret = AppValues.TOKENSECRET;
		String method = "POST";
		
		// URLの解析
		// １度 /?でURL分割 (スラッシュはURLに残す)
		String[] tmpStr = url.split("(?<=/)\\Q?\\E");
		// ２度 ?で分割
		String[] tmpStr2 = tmpStr[0].split("\\Q?\\E");
		// URLの取得
		String urlStr = tmpStr2[0];
		// パラメータ
		String urlParam;
		// 分割数が２の場合
		if (tmpStr2.length == 2) {
			urlParam = tmpStr2[1];
		} else {
			// 一度の分割で２個の場合
			if (tmpStr.length == 2) {
				// For ".../p/?x=1" the first split has already removed the "?", so urlStr is
				// ".../p/" with its trailing slash.
				urlParam = tmpStr[1];
			} else {
				// テンポラリに与える
				urlParam = "";
			}
		}
		LogUtil.d(OAuth.class, "urlStr=" + urlStr);

		// 表示のための変数
		SortedMap<String, String> params = new TreeMap<String, String>();
		// A TreeMap keeps keys sorted, which gives both the base string and the header their
		// parameter order.
		params.put("oauth_timestamp", String.valueOf(getUnixTime()));
		params.put("oauth_consumer_key", consumerkey);
		params.put("oauth_signature_method", "HMAC-SHA1");
		params.put("oauth_nonce", UUID.randomUUID().toString());
		params.put("oauth_version", "1.0");
		params.put("oauth_token", oauthToken);
		// パラメータ用の変数
		String paramStr = "";
		// Map定義
		TreeMap<String, String> paramaters = new TreeMap<String, String>();
		// 解析
		for (Map.Entry<String, String> param : params.entrySet()) {
			// Hash格納
			paramaters.put(param.getKey(), param.getValue());
		}
		// open api url の パラメータ取得
		URI uri = new URI(url);
		// The parsed values are decoded. Because put replaces, a key repeated in the query keeps
		// only its last value, and a query key named like an oauth_ entry replaces that protocol
		// value.
		Iterator<NameValuePair> paramIterator = URLEncodedUtils.parse(uri, "UTF-8")
				.iterator();
		while (paramIterator.hasNext()) {
			NameValuePair entry = paramIterator.next();
			paramaters.put(entry.getName(), entry.getValue());
		}
		// Hashのセット
		Set<Map.Entry<String, String>> objSet = paramaters.entrySet();
		// 新規リストの作成
		List<NameValuePair> newNameValue = new ArrayList<NameValuePair>();
		// イテレーターで繰り返す
		Iterator<Map.Entry<String, String>> entryIterator = objSet.iterator();
		// 次がなくなるまで回す
		while (entryIterator.hasNext()) {
			Map.Entry<String, String> entry = entryIterator.next();
			String key = entry.getKey();
			String value = entry.getValue();
			newNameValue.add(new BasicNameValuePair(key, value));
		}
		// Hash出力 (RFC 3986 でエンコード、値のないパラメータは空の値)
		String convQuery = "";
		for (NameValuePair pair : newNameValue) {
			convQuery = convQuery + "&" + urlEncode(pair.getName()) + "="
					+ urlEncode(pair.getValue() == null ? "" : pair.getValue());
		}
		// The six oauth_ entries are always present, so convQuery is never empty and substring(1)
		// only drops the leading '&'.
		convQuery = convQuery.substring(1);

		// テンポラリの変数にセット
		for (Map.Entry<String, String> param : params.entrySet()) {
			paramStr = paramStr + "&" + param.getKey() + "="
					+ param.getValue();
		}
		// 最初のに余計なのが入ってるため削除
		paramStr = paramStr.substring(1);
		// パラメーターを追加
		paramStr = paramStr + "&" + urlParam;
		// base_strのデータ格納

		String base_str = method + "&" + urlEncode(urlStr) + "&"
				+ urlEncode(convQuery);
		LogUtil.d(OAuth.class, "base_str=" + base_str);
		// 暗号化キーの作成
		String key = urlEncode(consumerSecret) + "&"
				+ urlEncode(oauthTokenSecret);
		// Both key.getBytes() and base_str.getBytes() use the platform default charset.
		SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");
		Mac mac = Mac.getInstance(signingKey.getAlgorithm());
		mac.init(signingKey);
		// キーがセットされたMac は再利用可能
		byte[] rawHmac = mac.doFinal(base_str.getBytes());
		// Base64.DEFAULT ends the output with a newline: a 20-byte HMAC becomes 28 characters plus
		// '\n', which must be stripped before the value goes into the header.
		String signature = Base64.encodeToString(rawHmac, Base64.DEFAULT);
		signature = signature.replaceAll("\n", "");
		// 表示用にも暗号化した文字列を格納
		params.put("oauth_signature", signature);
		// テンポラリの文字列の初期化
		paramStr = "";
		// 出力用に値を格納
		for (Map.Entry<String, String> param : params.entrySet()) {
			// Only params goes into the header: the six oauth_ entries plus oauth_signature, in
			// key order with encoded values. URL query parameters are signed but not listed here.
			paramStr = paramStr + ", " + param.getKey() + "=\""
					+ urlEncode(param.getValue()) + "\"";
		}
		// 余分なのを削除
		paramStr = paramStr.substring(2);
		// authorization_strの作成
		String authorization_str = "OAuth " + paramStr;
		// 戻り値を返す
		return authorization_str;
	}

	// URLEncode (RFC 3986: space is %20, * is %2A, ~ stays)
	private static String urlEncode(String string) {
		try {
			// URLEncoder does form encoding, so "a b*~" first becomes "a+b*%7E" and the
			// replacements then give "a%20b%2A~".
			return URLEncoder.encode(string, "UTF-8").replace("+", "%20").replace("*", "%2A")
					.replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so callers never see a checked
			// exception from this method.
			throw new RuntimeException(e);
		}
	}
}
