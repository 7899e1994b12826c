/* Stand-in for the BI host platform's user setting service interface (no member is called). */
package org.pentaho.platform.api.usersettings;

public interface IUserSettingService {
}
