package com.calrodor.pdi.www;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.www.SlaveServerConfig;
import org.pentaho.platform.api.engine.IAuthorizationPolicy;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class RoleBindingManager {

  public static final String ROLE_BINDINGS_TAG = "role-bindings";

  /**
   * Defaults to the platform policy; the setter allows replacing it.
   */
  IAuthorizationPolicy authorizationPolicy;
  List<RoleBindingConfig> roleBindings;

  /**
   * @param policy The policy to set for this role manager
   */
  protected void setAuthorizationPolicy(IAuthorizationPolicy policy){
    authorizationPolicy = policy;
  }

  RoleBindingManager(){
    authorizationPolicy = PentahoSystem.get(IAuthorizationPolicy.class);
    // With no bindings loaded, every request is authorized.
    roleBindings = Collections.emptyList();
  }

  RoleBindingManager(SlaveServerConfig config) throws KettleException{
    this();
    loadRoleBindings(config);
  }

  /**
   * Loads the role bindings contained in the carte configuration file,
   *
   * @param config the carte configuration
   * @throws KettleException
   */
  public void loadRoleBindings(SlaveServerConfig config) throws KettleException{

    Document document = XMLHandler.loadXMLFile(config.getFilename());
    parseRoleBindings(document);

  }

  /**
   * Parses an XML document from the carte configuration file containing the role-binding tags
   *
   * @param document a dom document containing the role bindings
   * @throws KettleException
   */
  public void parseRoleBindings(Document document) throws KettleException{
    XPath xPath = XPathFactory.newInstance().newXPath();
    // Selects role-binding elements that are direct children of any role-bindings element anywhere
    // in the document.
    String expr = "//"+ROLE_BINDINGS_TAG+"/"+RoleBindingConfig.ROLE_BINDING_TAG;

    try{
      NodeList elements = (NodeList)xPath.evaluate(expr, document, XPathConstants.NODESET);

      // Replaces any earlier bindings; if a RoleBindingConfig throws partway, the partially filled
      // list stays in place.
      roleBindings = new ArrayList<RoleBindingConfig>(elements.getLength());
      for (int i=0; i<elements.getLength(); i++){
        roleBindings.add(new RoleBindingConfig(elements.item(i)));
      }
    }
    catch (XPathExpressionException e){
      throw new KettleException(e);
    }
  }


  /**
   * Checks if all bindings for a servlet contained within the http servlet request are matched by a role in the
   * authorization policy.
   *
   * @param request The http servlet request to be inspected
   * @return true if the user is authorized (all role bindings pass)
   */
  public boolean isRequestAuthorized(HttpServletRequest request){
    // getPathInfo is null when the request has no extra path; that is checked as "".
    // One trailing slash is stripped, so "/status/" is checked as "/status".
    String contextPath = request.getPathInfo() == null ? "" : request.getPathInfo();
    // tack off the trailing "/" if it is present.
    if (contextPath.endsWith("/"))
      contextPath = contextPath.substring(0,contextPath.length()-1);

    // Every matching binding applies and each of its roles is required (AND); paths that match no
    // binding are allowed.
    for (RoleBindingConfig cfg : roleBindings){
      if (cfg.matchesContextPath(contextPath)){
        for (String role : cfg.getRequiredRoles()){
          if (!authorizationPolicy.isAllowed(role)) return false;
        }
      }
    }
    return true;
  }

}
