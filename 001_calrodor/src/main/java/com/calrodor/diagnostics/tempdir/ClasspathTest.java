/*
 * Reports where classes are loaded from in a servlet deployment: the JVM class path, the contents
 * of the webapp's WEB-INF/lib, and the library folder of a detected JBoss or Tomcat server.
 * setServletContext must be called first. Until then getCanRunDiagnostic reports
 * REQUIRES_MORE_PARAMETERS and performTest returns null. Each finding becomes a
 * DiagnosticAttribute whose value is a comma-separated listing. The server is detected from the
 * jboss.server.home.dir and catalina.home system properties, and JBoss takes precedence.
 */
package com.calrodor.diagnostics.tempdir;

import com.calrodor.diagnostics.base.BaseDiagnosticTest;
import com.calrodor.diagnostics.base.DiagnosticAttribute;
import com.calrodor.diagnostics.api.DiagnosticException;
import com.calrodor.diagnostics.api.IDiagnosticDisplay;
import com.calrodor.diagnostics.api.IDiagnosticTest.CanRunStatus;
import com.calrodor.diagnostics.i18n.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

public class ClasspathTest extends BaseDiagnosticTest {
	private static final long serialVersionUID = 4306693040593876152L;

	/**
	 * Used to resolve WEB-INF/lib to a file-system path.
	 */
	private ServletContext servletContext;

	public CanRunStatus getCanRunDiagnostic() {
		if (servletContext != null) {
			return CanRunStatus.OK_TO_RUN_TEST;
		}
		return CanRunStatus.REQUIRES_MORE_PARAMETERS;
	}

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	public String getName() {
		return "ClasspathTester"; //$NON-NLS-1$
	}

	public String getId() {
		return "ClasspathTester"; //$NON-NLS-1$
	}

	public String getDescription() {
		return Messages.getMessage("ClasspathTester.USER_DESCRIPTION"); //$NON-NLS-1$
	}

	/**
	 * Lists only the immediate entries, files and subfolders alike, joined with ", ". For example,
	 * a folder holding a.jar and b.jar gives "a.jar, b.jar". An empty folder gives an empty
	 * string, and a path that is not a folder gives a message instead of null.
	 */
	String listDirectoryNames(File directory) {
		if (directory.isDirectory()) {
			// list() can return null on an I/O error even for a directory; nothing is listed then.
			String[] files = directory.list();
			if (files == null) {
				files = new String[0];
			}
			StringBuffer result = new StringBuffer();
			for (int i = 0; i < files.length; i++) {
				if (i != 0) {
					result.append(", "); //$NON-NLS-1$
				}
				result.append(files[i]);
			}
			return result.toString();
		} else {
			return directory.toString() + " is not a directory."; //$NON-NLS-1$
		}
	}

	/**
	 * Walks the tree depth first, listing the files at each level before descending into
	 * subfolders, with indent carrying the relative path. For a common folder that holds y.jar and
	 * lib/x.jar, the result is "y.jar, lib/x.jar" with the platform separator. Returns null when
	 * the path is not a folder, and an empty string when the tree has no files.
	 */
	String listFilesRecursive(File directory, String indent) {
		if (directory.isDirectory()) {
			// Stays true until something has been appended, so separators fall only between
			// entries.
			boolean firstDone = true;
			StringBuffer result = new StringBuffer();
			File[] files = directory.listFiles();
			if (files == null) {
				files = new File[0];
			}
			for (File file : files) {
				if (!file.isDirectory()) {
					if (!firstDone) {
						result.append(", "); //$NON-NLS-1$
					}
					result.append(indent + file.getName());
					firstDone = false;
				}
			}
			for (File dir : files) {
				if (dir.isDirectory()) {
					String newValue = listFilesRecursive(dir, indent + dir.getName() + File.separator);
					// A subfolder tree with no files returns an empty string and is skipped, so no
					// empty item is added between separators.
					if ((newValue != null) && (newValue.trim().length() != 0)) {
						if (!firstDone) {
							result.append(", "); //$NON-NLS-1$
						}
						result.append(newValue);
						firstDone = false;
					}
				}
			}
			return result.toString();
		} else {
			return null;
		}
	}

	@Override
	public List<IDiagnosticDisplay> performTest() throws DiagnosticException {
		// Repeats the check in BaseDiagnosticTest.toXml, so a direct caller without a servlet
		// context gets null before getRealPath is reached.
		if (getCanRunDiagnostic() != CanRunStatus.OK_TO_RUN_TEST) {
			return null;
		}

		List<IDiagnosticDisplay> displays = new ArrayList<IDiagnosticDisplay>();

		// System Classpath
		displays.add(new DiagnosticAttribute("systemClasspath", "System Classpath", "System Classpath", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				System.getProperty("java.class.path"), "")); //$NON-NLS-1$ //$NON-NLS-2$

		// Webapp libs
		File webInfLib = new File(servletContext.getRealPath("WEB-INF/lib")); //$NON-NLS-1$
		displays.add(new DiagnosticAttribute("webappLibClasspath", "Webapp Lib Classpath", "Webapp Lib Classpath", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				listDirectoryNames(webInfLib), "")); //$NON-NLS-1$

		// At most one server entry is added. If both properties are set, only the JBoss lib folder
		// is listed.
		if (isJBoss()) {
			// JBoss libs
			File jbossLibDir = new File(getServerHome(), "lib"); //$NON-NLS-1$
			displays.add(new DiagnosticAttribute("jbossLibClasspath", "JBoss Lib Classpath", "JBoss Lib Classpath", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					listDirectoryNames(jbossLibDir), "")); //$NON-NLS-1$
		} else if (isTomcat()) {
			// Tomcat libs
			File tomcatLibDir = new File(getServerHome(), "common"); //$NON-NLS-1$
			// null here means the common path is not a folder, and it is shown as empty text.
			String dirNames = listFilesRecursive(tomcatLibDir, ""); //$NON-NLS-1$
			if (dirNames == null) {
				dirNames = ""; //$NON-NLS-1$
			}
			displays.add(new DiagnosticAttribute("tomcatCommonClasspath", "Tomcat Common Classpath", "Tomcat Common Classpath", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					dirNames, "")); //$NON-NLS-1$
		}
		return displays;
	}

	public String getDiagnosticTestHelpLink() {
		return null;
	}

	private boolean isJBoss() {
		String jbossServerHome = System.getProperty("jboss.server.home.dir"); //$NON-NLS-1$
		return (jbossServerHome != null);
	}

	private boolean isTomcat() {
		String tomcatServerHome = System.getProperty("catalina.home"); //$NON-NLS-1$
		return (tomcatServerHome != null);
	}

	/**
	 * Uses the same precedence as isJBoss and then isTomcat. The result is non-null whenever
	 * performTest calls it, because one of those checks already matched.
	 */
	private String getServerHome() {
		String jbossServerHome = System.getProperty("jboss.server.home.dir"); //$NON-NLS-1$
		if (jbossServerHome != null) {
			return jbossServerHome;
		}
		String tomcatServerHome = System.getProperty("catalina.home"); //$NON-NLS-1$
		if (tomcatServerHome != null) {
			return tomcatServerHome;
		}
		return null;
	}
}
