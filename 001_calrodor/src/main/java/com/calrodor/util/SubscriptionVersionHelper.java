/*
 * Gets Pentaho platform version text, defaulting to this class as the lookup key and otherwise
 * delegating any given class unchanged to VersionHelper.
 */
package com.calrodor.util;

import java.io.Serializable;

import org.pentaho.platform.util.VersionHelper;

public class SubscriptionVersionHelper extends VersionHelper implements Serializable {

	private static final long serialVersionUID = -4913967512896427441L;
	
	public String getVersionInformation() {
		return this.getVersionInformation( SubscriptionVersionHelper.class );
	}
	@Override
	public String getVersionInformation( Class clazz )
	{
		// The override adds no behaviour of its own.
		return super.getVersionInformation( clazz );
	}

}
