/*
 * Asks the platform object factory for a version helper and reports, as one result, the version
 * that helper gives for PentahoSystem. When a helper is found, the result is PASS with the version
 * text as its value. When there is no helper, the result is WARN with an empty value. The other
 * methods return fixed identity and message values.
 */
package com.calrodor.diagnostics.tempdir;

import com.calrodor.diagnostics.api.DiagnosticException;
import com.calrodor.diagnostics.api.IDiagnosticDisplay;
import com.calrodor.diagnostics.api.IDiagnosticTestResult.ResultCode;
import com.calrodor.diagnostics.base.BaseDiagnosticTest;
import com.calrodor.diagnostics.base.DiagnosticTestResult;
import com.calrodor.diagnostics.i18n.Messages;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.platform.api.util.IVersionHelper;
import org.pentaho.platform.engine.core.system.PentahoSystem;

/**
 * Reports the platform version from the platform's version helper; without one the result is a
 * warning.
 */
public class PentahoVersionInfoTest extends BaseDiagnosticTest {
	private static final long serialVersionUID = 2218301957826471113L;

	public CanRunStatus getCanRunDiagnostic() {
		return CanRunStatus.OK_TO_RUN_TEST;
	}

	public String getName() {
		return Messages.getMessage("PentahoVersionInfoTester.NAME"); //$NON-NLS-1$
	}

	public String getId() {
		return "PentahoVersionInfoTester"; //$NON-NLS-1$
	}

	public String getDescription() {
		return Messages.getMessage("PentahoVersionInfoTester.USER_DESCRIPTION"); //$NON-NLS-1$
	}

	public String getDiagnosticTestHelpLink() {
		return null;
	}

	public List<IDiagnosticDisplay> performTest() throws DiagnosticException {
		List<IDiagnosticDisplay> results = new ArrayList<IDiagnosticDisplay>();
		// A null session is passed, so the lookup is not tied to any user. A null result is
		// handled on the next two lines rather than dereferenced.
		IVersionHelper versionHelper = PentahoSystem.get(IVersionHelper.class, null);
		String version = (versionHelper == null) ? "" : versionHelper.getVersionInformation(PentahoSystem.class); //$NON-NLS-1$
		// The same null check picks the code: a null helper gives WARN and an empty version, so a
		// missing helper is flagged without failing the run.
		results.add(new DiagnosticTestResult(versionHelper == null ? ResultCode.WARN : ResultCode.PASS,
				"platformVersion", getName(), getDescription(), version, "")); //$NON-NLS-1$ //$NON-NLS-2$
		return results;
	}
}
