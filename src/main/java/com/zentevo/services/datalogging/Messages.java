/*
 * Lazily created single instance that looks up text in FCHMIConfig properties; a missing key comes
 * back wrapped in exclamation marks, so key foo yields !foo!.
 */
package com.zentevo.services.datalogging;

import com.zentevo.framework.FCHMIConfig;

import java.util.MissingResourceException;

import org.apache.log4j.Category;

public class Messages {

	private static final Category cat = Category.getInstance(Messages.class.getName());

	private Messages() {
	}

	public static Messages getInstance() {
		if (instance == null)
			instance = new Messages();
		return instance;
	}

	public String getString(String key) {
		try {
			return FCHMIConfig.getProperty(key);
		} catch (MissingResourceException e) {
			return new StringBuffer().append('!').append(key).append('!').toString();
		}
	}

	private static Messages instance;
}
