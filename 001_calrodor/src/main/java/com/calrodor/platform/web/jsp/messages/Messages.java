package com.calrodor.platform.web.jsp.messages;

import org.pentaho.platform.util.messages.MessagesBase;

/**
 * Singleton message bundle loaded from the "messages" resource in this class's package.
 */
public class Messages extends MessagesBase{
	/* Name of the bundle from which to load messages */
	private static final String bundleName = Messages.class.getPackage().getName() + ".messages"; //$NON-NLS-1$

	/**
	 * Created eagerly when the class loads; the private constructor keeps this the only instance.
	 */
	private static Messages instance = new Messages();
	
	/**
	 * Gets the instance.
	 *
	 * @return the instance
	 */
	public static Messages getInstance() {
		return instance;
	}

	private Messages() {
		super(bundleName);
	}

}
