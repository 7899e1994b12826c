/*
 * Runs REST resources against a started platform and an in-memory LDAP directory that listens on a
 * free port and is loaded from the server's LDIF file. The LDAP test takes one resource through
 * reading the settings, refusing a non-admin, saving valid settings, rejecting an empty admin role
 * or a role prefix, and then the connection and search checks. HostTestSupport.runAs switches the
 * current user, so the order of calls in a test decides which user each call runs as.
 */
package com.calrodor.platform.web.http.api.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.ws.rs.WebApplicationException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.pentaho.platform.api.engine.PentahoAccessControlException;
import org.pentaho.platform.config.SystemConfig;

import com.calrodor.HostTestSupport;
import com.calrodor.commons.dsc.f;
import com.calrodor.platform.web.http.api.resources.i18n.Messages;
import com.calrodor.platform.web.http.api.resources.services.common.Attribute;
import com.calrodor.platform.web.http.api.resources.services.common.AttributeSet;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

public class RestResourcesTest {

  /**
   * Shared by all tests; started once in start and shut down in stop.
   */
  private static InMemoryDirectoryServer directory;
  private static File solution;
  private static String url;

  @BeforeClass
  public static void start() throws Exception {
    solution = HostTestSupport.startPlatform();
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    // A null schema turns off schema checking in the in-memory server, so the LDIF entries load
    // without having to match a schema.
    config.setSchema(null);
    // Port 0 takes any free port; the chosen port is read back after startListening to build url.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
    directory = new InMemoryDirectoryServer(config);
    // The true flag clears any existing entries before the import; the path is resolved against
    // the working directory.
    directory.importFromLDIF(true, "../server/src/main/resources/directory.ldif");
    directory.startListening();
    url = "ldap://localhost:" + directory.getListenPort();
  }

  @AfterClass
  public static void stop() {
    directory.shutDown(true);
  }

  /**
   * Returns the value of the first attribute with a matching key, or null when no attribute has
   * that key.
   */
  private static String value(AttributeSet set, String key) {
    for (Attribute a : set.getAttributes()) {
      if (a.getKey().equals(key)) {
        return a.getValue();
      }
    }
    return null;
  }

  /**
   * Starts from the solution's ldap.properties and overrides the URL, admin role, role prefix and
   * provider, so each caller varies only the admin role and the prefix.
   */
  private static AttributeSet settings(String adminRole, String rolePrefix) throws Exception {
    Properties props = new Properties();
    props.load(new FileInputStream(new File(solution, "system/ldap.properties")));
    props.setProperty("contextSource.providerUrl", url);
    props.setProperty("adminRole", adminRole);
    props.setProperty("populator.rolePrefix", rolePrefix);
    props.setProperty("securityProvider", "ldap");
    Set<Attribute> attrs = new HashSet<Attribute>();
    for (String key : props.stringPropertyNames()) {
      attrs.add(new Attribute(key, props.getProperty(key)));
    }
    return new AttributeSet(attrs);
  }

  @Test
  public void ldapSettingsAreReadCheckedAndSaved() throws Exception {
    LDAPResource resource = new LDAPResource(new SystemConfig());
    HostTestSupport.runAs("admin");
    AttributeSet attrs = resource.getAttributeValues();
    assertEquals("memory", value(attrs, "securityProvider"));
    assertEquals("cn=admin,dc=example,dc=com", value(attrs, "contextSource.userDn"));
    // The resource must refuse a non-admin user with status 500.
    HostTestSupport.runAs("suzy");
    try {
      resource.getAttributeValues();
      fail();
    } catch (WebApplicationException refused) {
      assertEquals(500, refused.getResponse().getStatus());
    }

    HostTestSupport.runAs("admin");
    // Saving valid settings must also switch the provider in security.properties to ldap, which is
    // checked next.
    assertEquals(200, resource.setAttributeValues(settings("cn=Administrator,ou=groups,dc=example,dc=com", "")).getStatus());
    Properties security = new Properties();
    security.load(new FileInputStream(new File(solution, "system/security.properties")));
    assertEquals("ldap", security.getProperty("provider"));
    // An empty admin role is rejected, and the response body must carry ERROR_0001.
    javax.ws.rs.core.Response missing = resource.setAttributeValues(settings("", ""));
    assertEquals(500, missing.getStatus());
    assertTrue(String.valueOf(missing.getEntity()).contains("ERROR_0001"));
    // A non-empty role prefix such as ROLE_ is rejected with a body that starts with
    // LDAPResource.ERROR_0009.
    javax.ws.rs.core.Response prefixed = resource.setAttributeValues(settings("cn=Administrator,ou=groups,dc=example,dc=com", "ROLE_"));
    assertEquals(500, prefixed.getStatus());
    assertTrue(String.valueOf(prefixed.getEntity()), String.valueOf(prefixed.getEntity()).startsWith("LDAPResource.ERROR_0009 - "));

    String admin = "cn=admin,dc=example,dc=com";
    File tmp = new File(System.getProperty("java.io.tmpdir"));
    // Temp files named repository.tmp are counted before the connection tests; the same count
    // afterwards shows these tests leave none behind.
    int tempContextFiles = tmp.list((dir, name) -> name.startsWith("repository.tmp")).length;
    assertTrue(resource.doUserSearchTest(url, admin, "secret", "ou=people,dc=example,dc=com", "(uid={0})", "lisa")
        .contains("dn=uid=lisa,ou=people,dc=example,dc=com"));
    // A wrong password gives the string "false" rather than an exception.
    assertEquals("false", resource.doUserSearchTest(url, admin, "wrong", "ou=people,dc=example,dc=com", "(uid={0})", "lisa"));
    assertEquals("{Administrator,sales}", resource.doAllAuthoritiesSearchTest(url, admin, "secret",
        "ou=groups,dc=example,dc=com", "(objectClass=groupOfNames)", "cn"));
    // The member filter with lisa's DN must find only the sales group, in the braced list format.
    assertEquals("{sales}", resource.doPopulatorTest(url, admin, "secret", "ou=groups,dc=example,dc=com", "(member={0})",
        "false", "cn", "", "false", "lisa", "uid=lisa,ou=people,dc=example,dc=com"));
    assertEquals("true", resource.doProviderTest(url, admin, "secret"));
    assertEquals("false", resource.doProviderTest(url, admin, "wrong"));
    assertTrue(resource.doChildrenOfLdapTreeNode("ou=people,dc=example,dc=com", url, admin, "secret")
        .contains("\"name\":\"uid=lisa\""));
    assertEquals(tempContextFiles, tmp.list((dir, name) -> name.startsWith("repository.tmp")).length);
  }

  @Test
  public void restMessageBundleLoads() {
    // Calling main with no arguments checks that the message bundle loads without throwing.
    Messages.main(new String[0]);
  }

  @Test
  public void licencesAreRefusedAndListedEmpty() throws Exception {
    // With no license able to verify, a validity check for code P returns the entity "false".
    assertEquals("false", new PentahoDscResource().isValid("P").getEntity());
    TLSupManagerResource resource = new TLSupManagerResource();
    HostTestSupport.runAs("admin");
    assertTrue(resource.getLicenses().getLicenseSummary().isEmpty());
    // Deleting is expected to report SUCCESS even though the list is empty.
    assertEquals("SUCCESS", resource.deleteLicense("P", "Platform", "1.*").getEntity());
    try {
      // Arbitrary bytes must be refused with the checked exception f.
      resource.addLicense(new ByteArrayInputStream("not a licence".getBytes()), null);
      fail();
    } catch (f refused) {
    }
    // A non-admin user must be denied the license list with PentahoAccessControlException.
    HostTestSupport.runAs("suzy");
    try {
      resource.getLicenses();
      fail();
    } catch (PentahoAccessControlException denied) {
    }
  }
}
