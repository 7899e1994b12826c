/*
 * Olap4j counterpart of the custom MDX connection. After the base class connects, it unwraps the
 * underlying RolapConnection and installs on it a BranchUserRole built from the connection's
 * schema, the Shiro client and the role-to-cubes map. As with the other connection, both setters
 * must run before connect.
 */
package com.raltarel.pentaho.extensions.mondrian;

import com.raltarel.pentaho.extensions.mondrian.role.BranchUserRole;
import com.raltarel.pentaho.extensions.security.QPShiroClient;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import mondrian.olap.Connection;
import mondrian.olap.Role;
import mondrian.rolap.RolapConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.platform.plugin.services.connections.mondrian.MDXOlap4jConnection;

public class RaltarelMDXOlap4jConnection extends MDXOlap4jConnection {
	
    private final Log log = LogFactory.getLog(BranchUserRole.class);
	private QPShiroClient shiroClient;
	private Map<String, List<String>> roleCubes;

	@Override
	public boolean connect(Properties props) {
		// When the base connect fails, no role is installed and false is passed straight back.
		if(!super.connect(props)) {
    		return false;
    	}
        Connection thisConn = getMondrianConnection();
    	Role customRole = new BranchUserRole(thisConn.getSchema(), shiroClient, roleCubes);
        thisConn.setRole(customRole);
		return true;
		
	}    
    
    private Connection getMondrianConnection() {
    	try {
			// Any SQLException from unwrap turns into an unchecked RuntimeException, so connect
			// throws instead of returning false.
			return getConnection().unwrap(RolapConnection.class);
		} catch (SQLException e) {
			throw new RuntimeException();
		}
    }

	public void setRoleCubes(Map<String, List<String>> roleCubes) {
		this.roleCubes = roleCubes;
	}

	public void setShiroClient(QPShiroClient shiroClient) {
		this.shiroClient = shiroClient;
	}
}
