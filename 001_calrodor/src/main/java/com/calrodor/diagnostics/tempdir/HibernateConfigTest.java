/*
 * Reads the properties of the platform's Hibernate configuration and turns each one whose name
 * begins with "hibernate." into a display attribute, in name order. performTest holds all the
 * logic; the other methods return fixed identity and message values for the diagnostics framework.
 * If fetching the configuration throws a runtime exception, the test returns one FAIL result
 * carrying the exception message instead of attributes.
 */
package com.calrodor.diagnostics.tempdir;

import com.calrodor.diagnostics.api.DiagnosticException;
import com.calrodor.diagnostics.api.IDiagnosticDisplay;
import com.calrodor.diagnostics.api.IDiagnosticTestResult.ResultCode;
import com.calrodor.diagnostics.base.BaseDiagnosticTest;
import com.calrodor.diagnostics.base.DiagnosticAttribute;
import com.calrodor.diagnostics.base.DiagnosticTestResult;
import com.calrodor.diagnostics.i18n.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.pentaho.platform.repository.hibernate.HibernateUtil;

/**
 * Reports the properties of the platform's Hibernate configuration, sorted by name; a
 * configuration that cannot be read fails the test.
 */
public class HibernateConfigTest extends BaseDiagnosticTest {
	private static final long serialVersionUID = 6046125379851160537L;

	/**
	 * Has no precondition, so the test is offered as runnable without any check.
	 */
	public CanRunStatus getCanRunDiagnostic() {
		return CanRunStatus.OK_TO_RUN_TEST;
	}

	public String getName() {
		return Messages.getMessage("HibernateConfigTester.NAME"); //$NON-NLS-1$
	}

	/**
	 * The id is a fixed, unlocalised key, and it matches the prefix of the message keys used by
	 * getName and getDescription.
	 */
	public String getId() {
		return "HibernateConfigTester"; //$NON-NLS-1$
	}

	public String getDescription() {
		return Messages.getMessage("HibernateConfigTester.USER_DESCRIPTION"); //$NON-NLS-1$
	}

	public String getDiagnosticTestHelpLink() {
		return null;
	}

	public List<IDiagnosticDisplay> performTest() throws DiagnosticException {
		List<IDiagnosticDisplay> displays = new ArrayList<IDiagnosticDisplay>();
		Properties props;
		try {
			// A runtime exception from reading the configuration is caught here rather than passed
			// on, so a missing or broken setup becomes a reported failure instead of an error from
			// performTest.
			props = HibernateUtil.getConfiguration().getProperties();
		} catch (RuntimeException e) {
			displays.add(new DiagnosticTestResult(ResultCode.FAIL, "hibernateConfiguration", getName(), //$NON-NLS-1$
					Messages.getFormattedMessage("HibernateConfigTester.NOT_CONFIGURED", e.getMessage()), "", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return displays;
		}
		// Copying the names into a TreeSet sorts them alphabetically. stringPropertyNames also
		// takes in names from the Properties defaults and leaves out entries whose key or value is
		// not a String.
		for (String name : new TreeSet<String>(props.stringPropertyNames())) {
			// Only keys with this prefix are shown: hibernate.dialect is listed, while a key such
			// as connection.url would be dropped.
			if (name.startsWith("hibernate.")) { //$NON-NLS-1$
				// Name, id and label are all the property key, so a caller can look an attribute
				// up by the key itself, as the tests do with hibernate.dialect.
				displays.add(new DiagnosticAttribute(name, name, name, props.getProperty(name), "")); //$NON-NLS-1$
			}
		}
		return displays;
	}
}
