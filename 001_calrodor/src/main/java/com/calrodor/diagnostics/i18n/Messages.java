/*
 * Resolves user-facing text from one resource bundle, which is loaded when the class initializes,
 * so a missing bundle makes the first use of this class fail. A lookup or format that fails
 * returns the key between exclamation marks instead of throwing.
 */
package com.calrodor.diagnostics.i18n;

import com.calrodor.commons.dsc.tlsup.codec.EncodedString;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages implements Serializable {
	private static final long serialVersionUID = 7311023041918288091L;
	private static final String bundleName = "com.calrodor.diagnostics.messages.messages"; //$NON-NLS-1$

	public static final String fixedToken = (new EncodedString(new long[] { -1552938459398324919L,
			9069024879163312286L })).toString();
	private static final ResourceBundle bundle = ResourceBundle.getBundle(bundleName);

	private Messages() {
	}

	/**
	 * A missing key such as "A.B" yields "!A.B!".
	 */
	public static String getMessage(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	/**
	 * Puts param in place of {0} in the pattern that was looked up. A missing key reaches
	 * MessageFormat as "!K!" and comes back unchanged, so the "!K!(param)" form appears only when
	 * formatting itself throws.
	 */
	public static String getFormattedMessage(String key, String param) {
		try {
			Object[] arg = new Object[1];
			arg[0] = param;
			return MessageFormat.format(getMessage(key), arg);
		} catch (Exception e) {
			return "!" + key + "!(" + param + ")";
		}
	}
}
