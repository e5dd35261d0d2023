/*
 * Parses an XML Token document into a binding key, raw validity start and end strings, and a
 * blocked flag. ParseXmlToken builds a DOM, reads each element through its own XPath helper and
 * stops with false at the first failure. Every helper turns exceptions into null. Fields are
 * assigned only after all reads succeed, so a failed parse leaves earlier values in place.
 */
package com.mitavik.mobile.rtr;

import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

class RtrToken
{
	String BindingKey;
	/**
	 * Kept as the raw element text; no date parsing happens here.
	 */
	String ValidFrom;
	String ValidTill;
	/**
	 * Stays false until a successful parse reads true.
	 */
	boolean IsBlocked = false;

	/**
	 * Accepts only true or false in any letter case, so other text can be rejected before
	 * parseBooleanString maps it to false.
	 */
	private static boolean isValidBooleanString(String booleanString)
	{
		if(booleanString.equalsIgnoreCase("true"))
			return true;
		if(booleanString.equalsIgnoreCase("false"))
			return true;
		return false;
	}

	/**
	 * Any text other than a case-insensitive true yields false, which is why callers check
	 * isValidBooleanString first.
	 */
	private static boolean parseBooleanString(String booleanString)
	{
		if(booleanString.equalsIgnoreCase("true"))
			return true;
		
		return false;
	}

	/**
	 * Parser setup, encoding and malformed-XML failures all become null, which ParseXmlToken
	 * reports as false.
	 */
	@Nullable
	private static Document parseXMLString(String data)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			ByteArrayInputStream dataStream = new ByteArrayInputStream(data.getBytes("UTF-8"));
			return builder.parse(dataStream);
		}
		catch(Exception e)
		{
			return null;
		}
	}

	@Nullable
	private static String readBindingKey(Document document, XPath xPath)
	{
		try
		{
			String keyExponentPath = "/Token/BindingKey";
			XPathExpression expression = xPath.compile(keyExponentPath);
			return (String)expression.evaluate(document);
		}
		catch(Exception e)
		{
			return null;
		}
	}

	@Nullable
	private static String readIsBlockedString(Document document, XPath xPath)
	{
		try
		{
			String keyExponentPath = "/Token/IsAppIDBlocked";
			XPathExpression expression = xPath.compile(keyExponentPath);
			return (String)expression.evaluate(document);
		}
		catch(Exception e)
		{
			return null;
		}
	}

	@Nullable
	private static String readValidFromDate(Document document, XPath xPath)
	{
		try
		{
			String keyExponentPath = "/Token/ValidFrom";
			XPathExpression expression = xPath.compile(keyExponentPath);
			return (String)expression.evaluate(document);
		}
		catch(Exception e)
		{
			return null;
		}
	}

	@Nullable
	private static String readValidTillDate(Document document, XPath xPath)
	{
		try
		{
			String keyExponentPath = "/Token/ValidTill";
			XPathExpression expression = xPath.compile(keyExponentPath);
			return (String)expression.evaluate(document);
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * Returns true only when all four elements are read and IsAppIDBlocked is true or false in any
	 * case; for example TRUE sets IsBlocked, while yes returns false and changes nothing.
	 */
	public boolean ParseXmlToken(String xmlToken)
	{
		Document document = parseXMLString(xmlToken);
		if(document == null)
			return false;

		XPath xPath = XPathFactory.newInstance().newXPath();

		String bindingKey = readBindingKey(document, xPath);
		if(bindingKey == null)
			return false;

		String validFromString = readValidFromDate(document, xPath);
		if(validFromString == null)
			return false;

		String validTillString = readValidTillDate(document, xPath);
		if(validTillString == null)
			return false;

		String isBlockedString = readIsBlockedString(document, xPath);
		if(isBlockedString == null)
			return false;
		if(!isValidBooleanString(isBlockedString))
			return false;
		
		// Assignment waits until every check has passed so the object is never left half updated.
		this.BindingKey = bindingKey;
		this.ValidFrom = validFromString;
		this.ValidTill = validTillString;
		this.IsBlocked = parseBooleanString(isBlockedString);
		
		return true;
	}
}
