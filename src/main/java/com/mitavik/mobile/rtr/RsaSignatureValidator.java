/*
 * Verifies SHA256withRSA signatures over UTF-8 text against one embedded RSA public key. The key
 * is stored as XML with Base64 modulus and exponent elements. The constructor parses that XML once
 * through XPath, turns both values into positive BigIntegers and builds a PublicKey through
 * KeyFactory. IsValidSignature then reuses that key for every check.
 */
package com.mitavik.mobile.rtr;

import android.util.Base64;

import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

class RsaSignatureValidator
{
	/**
	 * Verification key; both element texts are Base64 and are located by the XPath paths in
	 * readKeyModulus and readKeyExponent, so renaming an element stops the key from loading.
	 */
	private static final String RsaXmlPublicKey =
	"<RSAKeyValue>" +
	"<Modulus>zEhxavJUWpzhdm88m2Te7nYUHDDifsszR+M58VkgdT0UyhnmhrPAXkf/MZp02NdBZerNHfsBzcCLTzcnk5A7yqQCtdHblM6NNvVzPd2VpSINWmX8JAAr+SB9Ti1wdZDmMTOT6W8IoWUJrPIR2tY32NBSOGDl1oVpH+JcSo1dG6/dXUYok4mKXMmA9bEGY9z0IXCzyQbSRAcpOV3PWmcr6WNKPcDWpNVmFUzBAyq338CFf49gLaxQT2vqDFznJp+6185J5S02L0Qm7FDMpCc5qfLsndiHiFwJWl3lm1Iv6hHopucMRxXA4zes3ZuSMsAQw7R+melr+6C5WMqiT/ktcw==</Modulus>" +
	"<Exponent>AQAB</Exponent>" +
	"</RSAKeyValue>";
	/**
	 * Assigned once by the constructor; stays null if either key part reads as null.
	 */
	private PublicKey publicKey;

	/**
	 * Every parse or key error propagates, so no instance exists unless key loading ran to
	 * completion.
	 */
	RsaSignatureValidator() throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, ParserConfigurationException, XPathExpressionException, SAXException
	{
		publicKey = loadPublicKey();
	}

	private static PublicKey loadPublicKey() throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, ParserConfigurationException, XPathExpressionException, SAXException
	{
		Document document = parseXMLString(RsaXmlPublicKey);
		XPath xPath = XPathFactory.newInstance().newXPath();
		BigInteger modulus = readKeyModulus(document, xPath);
		BigInteger exponent = readKeyExponent(document, xPath);

		PublicKey publicKey = null;
		// A key is built only when both parts were read; otherwise null is returned instead of an
		// exception.
		if((modulus != null) && (exponent != null))
		{
			RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, exponent);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			publicKey = keyFactory.generatePublic(rsaPublicKeySpec);
		}

		return publicKey;
	}

	private static Document parseXMLString(String data) throws IOException, ParserConfigurationException, SAXException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		// The string is turned into UTF-8 bytes because the parser is fed a byte stream.
		ByteArrayInputStream dataStream = new ByteArrayInputStream(data.getBytes("UTF-8"));
		return builder.parse(dataStream);
	}

	@Nullable
	private static BigInteger readKeyExponent(Document document, XPath xPath) throws XPathExpressionException
	{
		String keyExponentPath = "/RSAKeyValue/Exponent";
		XPathExpression expression = xPath.compile(keyExponentPath);

		// Evaluating with no return type yields the string value of the selected element, i.e. its
		// text.
		String keyExponentString = (String)expression.evaluate(document);
		if(keyExponentString == null)
			return null;

		byte[] keyExponentBytes256 = Base64.decode(keyExponentString, Base64.DEFAULT);
		// Signum 1 treats the decoded bytes as an unsigned big-endian magnitude, so a leading byte
		// of 0x80 or more cannot make the value negative; a single byte 0xFF becomes 255, not -1.
		return new BigInteger(1, keyExponentBytes256);
	}

	@Nullable
	private static BigInteger readKeyModulus(Document document, XPath xPath) throws XPathExpressionException
	{
		String keyModulusPath = "/RSAKeyValue/Modulus";
		XPathExpression expression = xPath.compile(keyModulusPath);

		String keyModulusString = (String)expression.evaluate(document);
		if(keyModulusString == null)
			return null;

		byte[] keyModulusBytes256 = Base64.decode(keyModulusString, Base64.DEFAULT);
		// Same unsigned conversion as the exponent; a negative modulus would be rejected when the
		// key is generated.
		return new BigInteger(1, keyModulusBytes256);
	}

	/**
	 * Returns true only when the Base64 signature matches the SHA-256 hash of the message's UTF-8
	 * bytes under the embedded key, so the message must be byte-for-byte the signed text;
	 * Android's Base64.decode throws IllegalArgumentException on malformed input.
	 */
	public boolean IsValidSignature(String messageString, String base64SignatureBytes) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, SignatureException
	{
		// A fresh Signature per call keeps the update and verify state of one check from leaking
		// into another.
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(publicKey);

		byte[] messageBytes = messageString.getBytes("UTF-8");
		signature.update(messageBytes);

		byte[] signatureBytes = Base64.decode(base64SignatureBytes, Base64.DEFAULT);
		boolean verifyResult = signature.verify(signatureBytes);
		return verifyResult;
	}
}
