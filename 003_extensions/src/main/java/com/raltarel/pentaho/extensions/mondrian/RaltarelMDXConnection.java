/*
 * Extends the platform MDX connection so that, after the base init opens the Mondrian connection,
 * a BranchUserRole replaces the connection's role whenever a schema is present. The role is built
 * from that schema, the Shiro client and the role-to-cubes map. Both setters must run before init,
 * because the role is given whatever the fields hold at that moment.
 */
package com.raltarel.pentaho.extensions.mondrian;

import com.raltarel.pentaho.extensions.mondrian.role.BranchUserRole;
import com.raltarel.pentaho.extensions.security.QPShiroClient;

import java.util.List;
import java.util.Map;

import mondrian.olap.Connection;
import mondrian.olap.Schema;
import mondrian.olap.Util;

import org.pentaho.platform.plugin.services.connections.mondrian.MDXConnection;

public class RaltarelMDXConnection extends MDXConnection {

	private QPShiroClient shiroClient;
	private Map<String, List<String>> roleCubes;

	@Override
	protected void init(Util.PropertyList properties) {
		super.init(properties);
		Connection thisConn = getConnection();
		Schema schema = thisConn.getSchema();
		if (schema != null) {
		    final BranchUserRole customRole = new BranchUserRole(schema, shiroClient, roleCubes);
			thisConn.setRole(customRole);
			setRole(customRole);
		}
	}

	public void setRoleCubes(Map<String, List<String>> roleCubes) {
		this.roleCubes = roleCubes;
	}

	public void setShiroClient(QPShiroClient shiroClient) {
		this.shiroClient = shiroClient;
	}

}
