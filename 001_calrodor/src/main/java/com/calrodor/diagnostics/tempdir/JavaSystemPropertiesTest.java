/*
 * Lists every Java system property of the running JVM as one display attribute, in name order.
 * performTest does all the work, and this test has no failure result of its own. The other methods
 * return fixed identity and message values.
 */
package com.calrodor.diagnostics.tempdir;

import com.calrodor.diagnostics.api.DiagnosticException;
import com.calrodor.diagnostics.api.IDiagnosticDisplay;
import com.calrodor.diagnostics.base.BaseDiagnosticTest;
import com.calrodor.diagnostics.base.DiagnosticAttribute;
import com.calrodor.diagnostics.i18n.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Reports every Java system property, one attribute each, sorted by name.
 */
public class JavaSystemPropertiesTest extends BaseDiagnosticTest {
	private static final long serialVersionUID = -5520946133582167004L;

	public CanRunStatus getCanRunDiagnostic() {
		return CanRunStatus.OK_TO_RUN_TEST;
	}

	public String getName() {
		return Messages.getMessage("JavaSystemPropertiesTester.NAME"); //$NON-NLS-1$
	}

	public String getId() {
		return "JavaSystemPropertiesTester"; //$NON-NLS-1$
	}

	public String getDescription() {
		return Messages.getMessage("JavaSystemPropertiesTester.USER_DESCRIPTION"); //$NON-NLS-1$
	}

	public String getDiagnosticTestHelpLink() {
		return null;
	}

	public List<IDiagnosticDisplay> performTest() throws DiagnosticException {
		List<IDiagnosticDisplay> displays = new ArrayList<IDiagnosticDisplay>();
		Properties props = System.getProperties();
		// The names are copied into a TreeSet so the list is sorted, for example file.encoding
		// before java.version. Only entries whose key and value are Strings appear.
		for (String name : new TreeSet<String>(props.stringPropertyNames())) {
			// The key serves as name, id and label, which lets callers find the java.version
			// attribute by its id.
			displays.add(new DiagnosticAttribute(name, name, name, props.getProperty(name), "")); //$NON-NLS-1$
		}
		return displays;
	}
}
