package com.evnevo.Tools.encrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallbackUriHelperTest {

	@Test
	public void encryptedCallbackUriParsesBackToTheSourceApp() {
		Uri sent = CallbackUriHelper.buildEncryptedUri(
				Uri.parse("bankapp://open/launch?callback_url=pay%2Fdone&source=walletapp"));
		assertTrue(sent.toString().startsWith("bankapp://callback/launch?data="));

		HashMap<String, String> parsed = CallbackUriHelper.parseCallback(sent);
		Uri back = Uri.parse(parsed.get(CallbackUriHelper.CALLBACK));
		assertEquals("walletapp", back.getScheme());
		assertEquals("source=bankapp",
				new AesCipher("YOUR_32_BYTE_AES_KEY_PLACEHOLDER".getBytes()).decrypt(back.getQueryParameter("data")));
	}

	@Test
	public void callbackUriWithoutQuerySendsEmptyData() {
		assertEquals("walletapp://callback/launch?data=",
				CallbackUriHelper.buildEncryptedUri(Uri.parse("walletapp://open/launch")).toString());
	}

	@Test
	public void tamperedDataGivesNoResult() {
		assertNull(CallbackUriHelper.parseCallback(Uri.parse("bankapp://callback/launch?data=AAAA")));
	}
}
