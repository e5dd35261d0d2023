package com.mitavik.mobile.rtr;

/**
 * Recognition languages.
 */
public enum Language {
	English
}
