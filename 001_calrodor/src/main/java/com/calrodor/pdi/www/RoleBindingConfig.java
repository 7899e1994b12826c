/*
 * Holds one role-binding element: the regular expressions from its context-pattern children and
 * the role names from its require children, in document order.
 */
package com.calrodor.pdi.www;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.xml.XMLHandler;
import org.w3c.dom.Node;

public class RoleBindingConfig{

  /**
   * Matched with matches(), so each pattern must cover the whole path; an empty list matches
   * nothing.
   */
  List<Pattern> contextPatterns;
  List<String> requiredRoles;

  public static final String ROLE_BINDING_TAG = "role-binding";
  public static final String CONTEXT_PATTERN_TAG = "context-pattern";
  public static final String REQUIRE_TAG = "require";

  public RoleBindingConfig(Node roleBindingNode) throws KettleException{
    List<Node> contextPatternNodes = XMLHandler.getNodes(roleBindingNode, CONTEXT_PATTERN_TAG);
    contextPatterns = new ArrayList<Pattern>(contextPatternNodes.size());

    for (Node contextPatternNode : contextPatternNodes){
      String pattern = XMLHandler.getNodeValue(contextPatternNode);
      try{
        contextPatterns.add(Pattern.compile(pattern));
      }
      catch (PatternSyntaxException p){
        // An invalid expression aborts construction and names the pattern text, so the bad
        // configuration entry can be found.
        throw new KettleException("Could not parse RegExp: "+pattern, p);
      }
    }

    List<Node> requireNodes = XMLHandler.getNodes(roleBindingNode, REQUIRE_TAG);
    requiredRoles = new ArrayList<String>(requireNodes.size());

    for (Node requireNode : requireNodes){
      requiredRoles.add(XMLHandler.getNodeValue(requireNode));
    }
  }

  public boolean matchesContextPath(String contextPath){
    for (Pattern contextPattern : contextPatterns){
      if (contextPattern.matcher(contextPath).matches()) return true;
    }
    return false;
  }

  /**
   * Returns the stored list itself; the manager requires every role in it for a matching path.
   */
  public List<String> getRequiredRoles(){
    return requiredRoles;
  }

}
