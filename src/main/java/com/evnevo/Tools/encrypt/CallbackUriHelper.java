package com.evnevo.Tools.encrypt;

import android.net.Uri;
import android.util.Log;

import java.net.URLEncoder;
import java.util.HashMap;

public class CallbackUriHelper {

	public static final String CALLBACK = "callback";
	/**
	 * The bytes of this string are the AES key, so their count must be 16, 24 or 32.
	 */
	private static final String SECRET_KEY = "YOUR_32_BYTE_AES_KEY_PLACEHOLDER";
	private static final boolean DEBUG = true;
	private static final AesCipher CIPHER = new AesCipher(SECRET_KEY.getBytes());

	public static Uri buildEncryptedUri(Uri uri) {
		return Uri.parse(buildDataUri(uri));
	}
	
	private static void log(String message){
		if (DEBUG)
		Log.i("", "dana: " + message);
	}

	public static HashMap<String, String> parseCallback(Uri uri) {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			String result = uri.getQueryParameter("data");			
			log("result: " + result);
			log("result123: " + CIPHER.decrypt(result));
			// The decrypted text is a query string, appended to a fixed URI so getQueryParameter
			// can parse it.
			Uri tempUri = Uri.parse(uri.getScheme() + "://callback/launch?" + CIPHER.decrypt(result));
			log("tempUri: " + tempUri);
			String callback = tempUri.getQueryParameter("callback_url");
			log("callback: " + callback);
			if (callback != null) {
				map.put(CALLBACK, buildDataUri(extractSourceUri(tempUri)));
			}
			return map;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String buildDataUri(Uri uri) {
		String data = "";
		try {
			// Without a query, or when encryption throws, data stays empty and the URI ends in
			// "data=".
			if (uri.getQuery() != null) {
				data = CIPHER.encrypt(uri.getQuery());
				// URL-encoding protects ciphertext characters that would otherwise break the
				// query.
				data = URLEncoder.encode(data);
			}
		} catch (ExcryptException e) {
			e.printStackTrace();
		}
		log("URL: " + uri.getScheme() + "://callback/launch?data=" + data);
		return uri.getScheme() + "://callback/launch?data=" + data;
	}

	private static Uri extractSourceUri(Uri uri) {
		return Uri.parse(uri.getQueryParameter("source") + "://callback/launch?" + "source=" + uri.getScheme());
	}


}
