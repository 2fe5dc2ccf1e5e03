package com.belrorex.osgi.jars.log4j_1_2_16;

import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * Logger names and levels per webservice and site, read from messages.properties in this package.
 */
public class Messages {

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.belrorex.osgi.jars.log4j_1_2_16.messages");

	private Messages() {
	}

	public static Enumeration<String> getKeys() {
		return RESOURCE_BUNDLE.getKeys();
	}

	public static String getString(String key) {
		return RESOURCE_BUNDLE.getString(key);
	}
}
