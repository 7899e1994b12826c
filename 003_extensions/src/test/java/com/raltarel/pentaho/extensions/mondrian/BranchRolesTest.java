/*
 * Checks how branch-restricted Mondrian roles grant access, using a small in-memory schema with
 * one branch hierarchy and two cubes. setUp builds the schema, two branch members and a map from
 * roles to cubes. It also puts a Spring Security authentication with the Analyst authority on the
 * thread. Each test then installs a Pentaho session through session, builds a connection or role,
 * and probes the role by cube and by member. tearDown clears both thread-bound holders so no user
 * or session carries over into the next test.
 */
package com.raltarel.pentaho.extensions.mondrian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import mondrian.olap.Access;
import mondrian.olap.Cube;
import mondrian.olap.Hierarchy;
import mondrian.olap.Level;
import mondrian.olap.Member;
import mondrian.olap.Role;
import mondrian.olap.RoleImpl;
import mondrian.rolap.RolapConnection;
import mondrian.rolap.RolapMemberBase;
import mondrian.rolap.RolapSchema;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.StandaloneSession;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.GrantedAuthorityImpl;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;

import com.raltarel.pentaho.extensions.mondrian.role.BranchUserRole;
import com.raltarel.pentaho.extensions.mondrian.role.CustomSessionAssistedRole;
import com.raltarel.pentaho.extensions.security.QPShiroClient;
import com.raltarel.qp.core.aaa.dto.Account;

public class BranchRolesTest {

	private Hierarchy branch;
	private Cube sales;
	private Cube stock;
	private Member north;
	private Member south;
	/**
	 * Maps a granted authority to the cube names it may open. Only Sales is listed for Analyst, so
	 * Stock is expected to come out with no access.
	 */
	private Map<String, List<String>> roleCubes;

	@Before
	public void setUp() {
		branch = new Hierarchy("Branch", "Branch", "Store");
		sales = new Cube("Sales", branch);
		stock = new Cube("Stock");
		new RolapSchema("Retail", sales, stock);
		// The last argument is the number that branch lists are compared with: a session branch of
		// "1" is expected to open North, and an account branch id of 2 to open South.
		north = new RolapMemberBase("North", branch.getLevels()[0], null, 1);
		south = new RolapMemberBase("South", branch.getLevels()[0], null, 2);
		roleCubes = new HashMap<String, List<String>>();
		roleCubes.put("Analyst", Arrays.asList("Sales"));
		// The authority name matches the key in roleCubes, which is how the connection decides
		// which cubes to allow.
		SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("joe", null,
				new GrantedAuthority[] { new GrantedAuthorityImpl("Analyst") }));
	}

	@After
	public void tearDown() {
		SecurityContextHolder.clearContext();
		PentahoSessionHolder.removeSession();
	}

	/**
	 * The branches attribute is set only when branches are given, so a call with a name alone
	 * leaves it absent rather than empty. The olap4j and session-role tests depend on that
	 * absence.
	 */
	private void session(String name, String... branches) {
		StandaloneSession session = new StandaloneSession(name);
		if (branches.length > 0) {
			session.setAttribute("branches", branches);
		}
		PentahoSessionHolder.setSession(session);
	}

	@Test
	public void mdxConnectionSetsABranchRoleFromTheSessionBranches() {
		session("joe", "1");
		RaltarelMDXConnection connection = new RaltarelMDXConnection();
		connection.setRoleCubes(roleCubes);
		Properties props = new Properties();
		props.setProperty("Catalog", "Retail");
		connection.setProperties(props);

		Role role = connection.getConnection().getRole();
		assertTrue(role instanceof BranchUserRole);
		assertEquals(Access.ALL, role.getAccess(sales));
		assertEquals(Access.NONE, role.getAccess(stock));
		assertEquals(Access.ALL, role.getAccess(north));
		assertEquals(Access.NONE, role.getAccess(south));
		// When only some branches are allowed, the all member of the hierarchy is expected to stay
		// closed.
		assertEquals(Access.NONE, role.getAccess(branch.getAllMember()));
	}

	@Test
	public void olap4jConnectionTakesTheAccountBranchesAndSuperadminSeesAll() throws Exception {
		// Supplies the account's branch ids, because the session installed below carries none.
		QPShiroClient client = new AccountClient();
		session("joe");
		RaltarelMDXOlap4jConnection connection = new RaltarelMDXOlap4jConnection();
		connection.setRoleCubes(roleCubes);
		connection.setShiroClient(client);
		Properties props = new Properties();
		props.setProperty("Catalog", "Retail");
		assertTrue(connection.connect(props));
		Role role = connection.getConnection().unwrap(RolapConnection.class).getRole();
		assertEquals(Access.NONE, role.getAccess(north));
		assertEquals(Access.ALL, role.getAccess(south));

		// A superadmin is expected to see the all member and every branch, even though the session
		// lists only branch 9.
		session("superadmin", "9");
		assertTrue(connection.connect(props));
		role = connection.getConnection().unwrap(RolapConnection.class).getRole();
		assertEquals(Access.ALL, role.getAccess(branch.getAllMember()));
		assertEquals(Access.ALL, role.getAccess(north));
	}

	@Test
	public void sessionAssistedRoleAllowsOnlyTheSessionBranches() {
		// Here the branches are matched by member name, and access to North is expected to carry
		// down to its store on the next level.
		session("joe", "North");
		Level store = branch.getLevels()[1];
		Member northStore = new Member("Store 1", store, north);
		RoleImpl base = new RoleImpl();
		CustomSessionAssistedRole role = new CustomSessionAssistedRole(base);
		assertEquals(Access.ALL, role.getAccess(north));
		assertEquals(Access.ALL, role.getAccess(northStore));
		assertEquals(Access.NONE, role.getAccess(south));

		// A session without the branches attribute leaves the base role's full access in place.
		session("joe");
		assertEquals(Access.ALL, new CustomSessionAssistedRole(base).getAccess(south));
	}

	/**
	 * A client that only answers account lookups without a password, with an account holding
	 * branch id 2. Every other call returns null, false or nothing.
	 */
	private static class AccountClient implements QPShiroClient {
		public Account getUnauthenticatedAccount(String username) {
			Account account = new Account(username, "Joe", "Doe", "en");
			account.setBranchIds(new HashSet<Integer>(Collections.singleton(2)));
			return account;
		}

		public Account login(String username, Object credentials) {
			return null;
		}

		public Account getSessionAccount(String token) {
			return null;
		}

		public Account getAccount(String username) {
			return null;
		}

		public void logout(String sessionToken) {
		}

		public void touchSession(String token) {
		}

		public boolean checkSession(String token) {
			return false;
		}
	}
}
