/*
 * Formats a Mondrian member caption by using its "$name" property as a key into a resource bundle.
 * The bundle's base name comes from the Mondrian locale properties file setting, and its locale
 * comes from the schema's internal connection. When the bundle has no entry for that key, the raw
 * $name value is returned unchanged.
 */
package com.raltarel.pentaho.extensions.mondrian;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import mondrian.olap.Member;
import mondrian.olap.MondrianProperties;
import mondrian.rolap.RolapSchema;
import mondrian.spi.MemberFormatter;

public class MemberLocaleCellFormatter implements MemberFormatter {
	public String formatMember(Member value) {
		String propFile = MondrianProperties.instance().LocalePropFile.get();
		// The cast requires the member's schema to be a RolapSchema, and its internal connection
		// supplies the locale that picks the bundle variant.
		Locale locale = ((RolapSchema) value.getDimension().getSchema()).getInternalConnection().getLocale();
		ResourceBundle rb = ResourceBundle.getBundle(propFile, locale);
		
		//If no translation in current properties - we use the $name value instead.
		String nameColumn = value.getPropertyValue("$name").toString();
		String formattedValue = nameColumn; 
		try {
			formattedValue = rb.getString(nameColumn).toString();
		}
		catch(MissingResourceException ex) {
			
		}
		
		return formattedValue;
	}

	@Override
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		return true;
	}
	
}
