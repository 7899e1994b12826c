/*
 * JAX-RS resource under /ldap/config that hands LDAP configuration reads and writes and connection
 * tests to an LDAPService built from the system config. The read endpoint and the tree-browsing
 * endpoint wrap failures in WebApplicationException. The write endpoint turns IO and naming
 * failures into a 500 response carrying the exception message. The four test endpoints only log
 * failures and still return their default "false" text. A standalone main method walks a fixed
 * LDAP directory and prints its tree to standard output.
 */
package com.calrodor.platform.web.http.api.resources;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.calrodor.platform.web.http.api.resources.services.LDAPService;
import com.calrodor.platform.web.http.api.resources.services.common.AttributeSet;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.codehaus.enunciate.Facet;
import org.codehaus.enunciate.jaxrs.ResponseCode;
import org.codehaus.enunciate.jaxrs.StatusCodes;
import org.codehaus.jettison.json.JSONException;
import org.dom4j.DocumentException;
import org.pentaho.platform.api.engine.ISystemConfig;
import org.pentaho.platform.web.http.api.resources.AbstractJaxRSResource;
import org.springframework.ldap.NameNotFoundException;
import org.springframework.ldap.core.DirContextOperations;

@Path("/ldap/config/")
public class LDAPResource extends AbstractJaxRSResource implements Serializable
{
	/**
	 * Static and reassigned by every constructor call, so all instances and the static
	 * safeToString helpers share the most recently built service; it stays null until a
	 * constructor has run.
	 */
	protected static LDAPService ldapService;
	
	private static final long serialVersionUID = 1350750762874714948L;

	private static final Logger LOGGER = Logger.getLogger(LDAPResource.class);
	
	/**
	 * Builds the shared LDAPService; the static helpers at the end of the class need this to have
	 * run at least once.
	 */
	public LDAPResource(ISystemConfig systemConfig) {
		ldapService = new LDAPService(systemConfig);
	}
	
	@GET
	@Path("/getAttributeValues")
	@Produces( { APPLICATION_JSON })
	@StatusCodes({ 
	  @ResponseCode(code = 200, condition = "Successfully retrieved the LDAP attributes of the repository."),
	  @ResponseCode(code = 500, condition = "Server Error.") }) 
	public AttributeSet getAttributeValues() throws IllegalAccessException, IOException, DocumentException {
	  try {
	     // Any exception is logged and rethrown as WebApplicationException, which JAX-RS reports
	     // as a 500 by default.
	     return ldapService.getAttributeValues();
	  } catch(Exception e) {
	    LOGGER.error(e);
	    throw new WebApplicationException(e);
	  }
	}
	
	@PUT
	@Path("/setAttributeValues")
	@Consumes({ APPLICATION_JSON })
	@StatusCodes({ 
	  @ResponseCode(code = 200, condition = "Successfully retrieved the LDAP attributes of the repository."),
	  @ResponseCode(code = 500, condition = "Server Error.") }) 
	public Response setAttributeValues(AttributeSet attrs) throws IllegalAccessException, IOException, NamingException, DocumentException {
	  try {
	    // FileNotFoundException must be caught before IOException because it is a subclass.
	    // NameNotFoundException is Spring's unchecked type, caught apart from the JNDI
	    // NamingException. Other runtime exceptions propagate uncaught.
	    ldapService.setAttributeValues(attrs);
  	} catch(FileNotFoundException e) {
  		LOGGER.error(e.getMessage());
      return buildServerErrorResponse(e);
  	} catch(IOException e) {
  		LOGGER.error(e.getMessage());
      return buildServerErrorResponse(e);
  	} catch(NameNotFoundException e) {
  	    LOGGER.error(e.getMessage());
        return buildServerErrorResponse(e);
    } catch(NamingException e) {
  	    LOGGER.error(e.getMessage());
        return buildServerErrorResponse(e);
    }
		// Reached only when the service call returned normally; the response has no entity.
		return buildOkResponse();
	}

	@GET
	@Path("/userTest")
	@Produces( { "text/plain" })
	@StatusCodes({ 
	  @ResponseCode(code = 200, condition = "Successfully tested existence of user."),
	  @ResponseCode(code = 500, condition = "Server Error.") }) 
	@Facet(name = "Unsupported")
	public String doUserSearchTest(@QueryParam("url") String url, 
	    @QueryParam("mgrDn") String mgrDn, @QueryParam("pwd") String pwd, 
	    @QueryParam("searchBase") String searchBase, @QueryParam("searchFilter") String searchFilter, 
	    @QueryParam("userName") String userName) throws IOException {
	  
	  // Stays "false" when the service throws, so a failed test still answers 200 with "false";
	  // the error only appears in the log.
	  String foundEntries = "false";
	  try {
		  foundEntries = ldapService.userTest(url, mgrDn, pwd, searchBase, searchFilter, userName);
	  } catch(Exception e) {
	    LOGGER.error(e);
	  }
	  
	  return foundEntries;
	}
	
	@GET
	@Path("/rolesTest")
	@Produces( { "text/plain" })
	@StatusCodes({ 
	  @ResponseCode(code = 200, condition = "Successfully tested existence of role."),
	  @ResponseCode(code = 500, condition = "Server Error.") }) 
	@Facet(name = "Unsupported")
	public String doAllAuthoritiesSearchTest(@QueryParam("url") String url, 
	    @QueryParam("mgrDn") String mgrDn, @QueryParam("pwd") String pwd, 
	    @QueryParam("searchBase") String searchBase, @QueryParam("searchFilter") String searchFilter, 
	    @QueryParam("roleAttribute") String roleAttribute) throws IOException {
	  
	  // Same contract as the user test: service failures yield the "false" default.
	  String foundRoles = "false";
	  try {
		  foundRoles = ldapService.doAllAuthoritiesSearchTest(url, mgrDn, pwd, searchBase, searchFilter, roleAttribute);
	  } catch(Exception e) {
	    LOGGER.error(e);
	  }
	  
	  return foundRoles;
	}
	
	@GET
	@Path("/userRolesTest")
	@Produces( { "text/plain" } )
	@StatusCodes({ 
	  @ResponseCode(code = 200, condition = "Successfully retrieved the LDAP attributes of the repository."),
	  @ResponseCode(code = 500, condition = "Server Error.") }) 
	@Facet(name = "Unsupported")
	public String doPopulatorTest(@QueryParam("url") String url, 
	    @QueryParam("mgrDn") String mgrDn, @QueryParam("pwd") String pwd, 
	    @QueryParam("searchBase") String searchBase, @QueryParam("searchFilter") String searchFilter, 
	    @QueryParam("toUpperCase") String toUpperCase, @QueryParam("roleAttr") String roleAttr,
	    @QueryParam("rolePrefix") String rolePrefix, @QueryParam("searchSubtree") String searchSubtree,
	    @QueryParam("userName") String userName, @QueryParam("userDn") String userDn) throws IOException {
	  
	  // The eleven query parameters go to the service as raw strings in declaration order;
	  // conversion of toUpperCase and searchSubtree is left to the service.
	  String retVal = "false";
	  try {
		  retVal = ldapService.userRolesTest(url, mgrDn, pwd, searchBase, searchFilter, toUpperCase, roleAttr, 
	        rolePrefix, searchSubtree, userName, userDn);
	  } catch(Exception e) {
	    LOGGER.error(e);
	  }
	  return retVal;
	}
	
	@GET
	@Path("/providerTest")
	@Produces( { "text/plain" } )
	@StatusCodes({ 
	  @ResponseCode(code = 200, condition = "Successfully connected to the LDAP server."),
	  @ResponseCode(code = 500, condition = "Server Error.") }) 
	@Facet(name = "Unsupported")
	public String doProviderTest(@QueryParam("url") String url, 
	    @QueryParam("mgrDn") String mgrDn, @QueryParam("pwd") String pwd) throws IOException {
	  
	  // Returns "false" on any connection failure instead of an error status.
	  String connected = "false";
	  try {
		  connected = ldapService.doProviderTest(url, mgrDn, pwd);
	  } catch(Exception e) {
	    LOGGER.error(e);
	  }
	  
	  return connected;
	}

	/**
	 * The ".*" pattern lets pathId contain slashes or be empty, so a whole distinguished-name path
	 * fits in one segment.
	 */
	@GET
	@Path("/ldapTreeNodeChildren/{pathId : .*}")
	@Produces( { APPLICATION_JSON })
	@StatusCodes({ 
	  @ResponseCode(code = 200, condition = "Successfully retrieved the LDAP attributes of the repository."),
	  @ResponseCode(code = 500, condition = "Server Error.") }) 
	@Facet(name = "Unsupported")
	public String doChildrenOfLdapTreeNode(@PathParam("pathId") String pathId, 
	    @QueryParam("url") String url, @QueryParam("mgrDn") String mgrDn, 
	    @QueryParam("pwd") String pwd) throws IOException, JSONException, NamingException {
	  
	  // Unlike the test endpoints, failures here surface as a server error, so the "{}" default is
	  // returned only if the service returns it.
	  String json = "{}";
	  try {
		  json = ldapService.doChildrenOfLdapTreeNode(pathId, url, mgrDn, pwd);
	  } catch(Exception e) {
	    LOGGER.error(e);
	    throw new WebApplicationException(e);
	  }
	  
	  return json;
	}
	
	/**
	 * Standalone utility: connects with fixed JNDI settings, iterates the ou=users children twice
	 * without using them, then prints the whole tree from the root context.
	 */
	public static void main(String[] args) throws Exception {
		
		// A raw Hashtable, because InitialLdapContext takes the JNDI environment in this form.
		Hashtable env = new Hashtable(11);
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://ldap.example:10389/ou=system");
		env.put(Context.SECURITY_PRINCIPAL, "uid=admin,ou=system");
		env.put(Context.SECURITY_CREDENTIALS, "password");
		// Create the initial directory context
		LdapContext ctx = new InitialLdapContext(env, null);
		// walk the entries under ou=users
		NamingEnumeration answer = ctx.list("ou=users");
		while (answer.hasMore()) {
			answer.next();
		}
		Context c = (Context)ctx.lookup("ou=users");
		NamingEnumeration na = c.listBindings("");
		while (na.hasMore()) {
			na.next();
		}
		printNode(ctx, 0);
	}
	
		/**
		 * Depth-first walk: prints each binding, then recurses into any bound object that is
		 * itself a Context, one indent level deeper.
		 */
		private static void printNode(Context ctx, int level) throws NamingException,
	      IOException {
	    NamingEnumeration listBindings = ctx.listBindings("");
	    while (listBindings.hasMore()) {
	      Binding binding = (Binding) listBindings.next();
	      printBinding(binding, level);

	      Object obj = binding.getObject();
	      if (obj instanceof Context) {
	        Context subctx = (Context) obj;
	        printNode(subctx, level + 1);
	      }
	    }
	  }

	  /**
	   * Prints one line per binding, such as "        + uid=x" at level 2.
	   */
	  private static void printBinding(Binding binding, int level)
	      throws IOException {
	    StringBuffer sb = new StringBuffer();
	    sb.append(padding(level)).append("+ ");
	    sb.append(binding.getName());
	    sb.append("\n");
	    System.out.print(sb.toString());
	  }

	  private static final String INDENT = "    ";

	  /**
	   * Builds level copies of INDENT; for example level 2 gives 8 spaces and level 0 gives an
	   * empty string.
	   */
	  private static String padding(int level) {
	    StringBuffer sb = new StringBuffer();
	    for (int i = 0; i < level; i++) {
	      sb.append(INDENT);
	    }
	    return sb.toString();
	  }

	  protected Response buildServerErrorResponse(Exception e) {
		    // The exception message becomes the response body, so a null message gives a 500 with
		    // no entity text.
		    return Response.serverError().entity(e.getMessage()).build();
		  }
		  
		  /**
		   * A simple "success" response that has no entity.
		   */
		  protected Response buildOkResponse() {
		    return Response.ok().build();
		  }

	/**
	 * Delegates to the shared static service and throws NullPointerException if no LDAPResource
	 * has been constructed yet.
	 */
	public static String safeToString(DirContextOperations ctx) {
	    return ldapService.safeToString(ctx);
	}

	  protected static String safeToString(Attributes attributes) {
	    return ldapService.safeToString(attributes);
	  }


}
