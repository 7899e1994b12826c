/*
 * Checks each data source held in the platform cache by opening and closing a connection.
 * performTest gets the cache manager from the PentahoSystem object factory, reads every entry of
 * the "DataSource" region, builds one DiagnosticTestResult per entry and sorts the rows by name,
 * ignoring case. Rows are only PASS or WARN: connection problems, an empty region and a failed
 * lookup of the cache manager are all reported as WARN rows rather than thrown.
 */
package com.calrodor.diagnostics.tempdir;

import com.calrodor.diagnostics.base.BaseDiagnosticTest;
import com.calrodor.diagnostics.base.DiagnosticTestResult;
import com.calrodor.diagnostics.api.DiagnosticException;
import com.calrodor.diagnostics.api.IDiagnosticDisplay;
import com.calrodor.diagnostics.api.IDiagnosticTest.CanRunStatus;
import com.calrodor.diagnostics.api.IDiagnosticTestResult;
import com.calrodor.diagnostics.api.IDiagnosticTestResult.ResultCode;
import com.calrodor.diagnostics.i18n.Messages;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.pentaho.platform.api.engine.ICacheManager;
import org.pentaho.platform.api.engine.ObjectFactoryException;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.util.logging.Logger;

public class DataSourceTest extends BaseDiagnosticTest {
	private static final long serialVersionUID = -3720691832266986433L;

	// ~ Methods
	// =================================================================================================
	public CanRunStatus getCanRunDiagnostic() {
		return CanRunStatus.OK_TO_RUN_TEST;
	}

	public String getDescription() {
		return Messages.getMessage("DataSourceTester.USER_DESCRIPTION"); //$NON-NLS-1$
	}

	public String getDiagnosticTestHelpLink() {
		return null;
	}

	public String getId() {
		return "DataSourceTester"; //$NON-NLS-1$
	}

	public String getName() {
		return Messages.getMessage("DataSourceTester.NAME"); //$NON-NLS-1$
	}

	public List<IDiagnosticTestResult> performTest() throws DiagnosticException {
		List<IDiagnosticTestResult> list = new ArrayList<IDiagnosticTestResult>();
		ICacheManager cacheManager = null;
		try {
			cacheManager = PentahoSystem.getObjectFactory().get(ICacheManager.class, null);

			Set entrySet = cacheManager.getAllEntriesFromRegionCache("DataSource"); //$NON-NLS-1$
			// A null or empty set produces only the single NoDataSource WARN row in the else
			// branch.
			if ((entrySet != null) && (entrySet.size() > 0)) {
				Iterator iter = entrySet.iterator();
				while (iter.hasNext()) {
					// Each row starts as PASS with the connected text, and only a thrown
					// SQLException lowers it. An entry that is not a Map.Entry, or whose value is
					// not a DataSource, skips the connection attempt and keeps this PASS state.
					String resultText = Messages.getMessage("DataSourceTester.CONNECTED"); //$NON-NLS-1$
					ResultCode result = ResultCode.PASS;
					DataSource ds = null;
					String key = null;
					String value = null;
					Object thingy = iter.next();
					// Cache entries come back untyped, so the key and the value are checked with
					// instanceof. A key that is not a String leaves key null.
					if (thingy instanceof Map.Entry) {
						Map.Entry me = (Map.Entry) thingy;
						Object myKey = me.getKey();
						Object myValue = me.getValue();
						if (myKey instanceof String) {
							key = (String) myKey;
						}
						if (myValue instanceof DataSource) {
							ds = (DataSource) myValue;
						}
					}

					if (ds != null) {
						try {
							Connection con = ds.getConnection();
							// A close that fails after a successful open still grades WARN, and
							// the row shows the close error.
							try {
								con.close();
							} catch (SQLException e) {
								resultText = Messages.getFormattedMessage("DataSourceTester.CLOSE_FAILED", e.getMessage()); //$NON-NLS-1$
								result = ResultCode.WARN;

							}
						} catch (SQLException e) {
							// A failed open replaces the text with the driver's message and sets
							// WARN, never FAIL.
							resultText = Messages.getFormattedMessage("DataSourceTester.CONNECTION_FAILED", e.getMessage()); //$NON-NLS-1$
							result = ResultCode.WARN;
						}
					}

					// The id is "DataSource." plus the cache key, so the key "SampleData" gives
					// the id "DataSource.SampleData", with the key also used as the row name.
					list.add(new DiagnosticTestResult(result, "DataSource." + key, key, Messages.getMessage("DataSourceTester.CONNECTION_TEST"), //$NON-NLS-1$ //$NON-NLS-2$
							resultText, null));
				}
				// Compares upper-cased names, so "b" and "B" rank equal. Collections.sort is
				// stable, so such ties keep the order in which the set iterated.
				Collections.sort(list, new Comparator() {

					private int compareDisplays(IDiagnosticDisplay myKey, IDiagnosticDisplay myValue) {
						String keyUC = myKey.getName().toUpperCase();
						String valueUC = myValue.getName().toUpperCase();
						return keyUC.compareTo(valueUC);
					}

					public int compare(Object key, Object value) {
						return compareDisplays((IDiagnosticDisplay) key, (IDiagnosticDisplay) value);
					}

				});
			} else {

				// The name is the NO_DATA_SOURCES message, and the description and value are
				// empty.
				list.add(new DiagnosticTestResult(ResultCode.WARN, "NoDataSource", Messages.getMessage("DataSourceTester.NO_DATA_SOURCES"), //$NON-NLS-1$ //$NON-NLS-2$
						"", "", null)); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (ObjectFactoryException e) {
			// The failure is logged and reported as a WARN row.
			String resultText = Messages.getFormattedMessage("IDatasourceService.UNABLE_TO_INSTANTIATE_OBJECT", e.getMessage()); //$NON-NLS-1$
			// The row takes this test's own id and name, and the unformatted message is logged
			// together with the exception.
			ResultCode result = ResultCode.WARN;
			Logger.error(DataSourceTest.class, Messages.getMessage("IDatasourceService.UNABLE_TO_INSTANTIATE_OBJECT"), e); //$NON-NLS-1$
			list.add(new DiagnosticTestResult(result, getId(), getName(), "", resultText, null)); //$NON-NLS-1$
		}

		return list;
	}

}
