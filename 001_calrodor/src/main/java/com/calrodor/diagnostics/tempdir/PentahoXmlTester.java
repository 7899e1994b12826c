/*
 * Runs a diagnostic over a Pentaho server's object factory and XML system settings and returns one
 * display entry per check. performTest only runs once a servlet request has been set. It then
 * calls collectServiceChecks, which appends results in a fixed order: the server URL, the init
 * flag, one entry per factory service lookup, and then the settings checks for admin plugins,
 * cache provider, system listeners, session actions, version check, report config, default
 * settings and default ACLs. Every check funnels through the shared builders missingResult,
 * notNullResult, classInstanceResult and booleanResult, which choose the result code and derive
 * the name, id and message key.
 */
package com.calrodor.diagnostics.tempdir;

import com.calrodor.diagnostics.base.BaseDiagnosticTest;
import com.calrodor.diagnostics.base.DiagnosticAttribute;
import com.calrodor.diagnostics.base.DiagnosticTestResult;
import com.calrodor.diagnostics.api.IDiagnosticTest.CanRunStatus;
import com.calrodor.diagnostics.api.DiagnosticException;
import com.calrodor.diagnostics.api.IDiagnosticDisplay;
import com.calrodor.diagnostics.api.IDiagnosticTestResult.ResultCode;
import com.calrodor.diagnostics.i18n.Messages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;
import org.pentaho.platform.api.data.IDBDatasourceService;
import org.pentaho.platform.api.engine.IAclPublisher;
import org.pentaho.platform.api.engine.IAclVoter;
import org.pentaho.platform.api.engine.IAuditEntry;
import org.pentaho.platform.api.engine.IBackgroundExecution;
import org.pentaho.platform.api.engine.ICacheManager;
import org.pentaho.platform.api.engine.IConditionalExecution;
import org.pentaho.platform.api.engine.IMessageFormatter;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.engine.ISolutionEngine;
import org.pentaho.platform.api.engine.IUITemplater;
import org.pentaho.platform.api.engine.ObjectFactoryException;
import org.pentaho.platform.api.repository.datasource.IDatasourceMgmtService;
import org.pentaho.platform.api.usersettings.IUserSettingService;
import org.pentaho.platform.api.util.IPasswordService;
import org.pentaho.platform.api.util.IVersionHelper;
import org.pentaho.platform.engine.core.system.PathBasedSystemSettings;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.core.system.SystemSettings;
import org.pentaho.platform.engine.services.outputhandler.BaseOutputHandler;
import org.pentaho.platform.uifoundation.component.xml.XmlComponent;

/**
 * 
 * This test looks for the existance and sanity of the various pentaho xml config files.
 *
 */
public class PentahoXmlTester extends BaseDiagnosticTest 
{
  private static final long serialVersionUID = 8727865142317310367L;
  /**
   * Gate for getCanRunDiagnostic: while this stays null, performTest does nothing. It is set
   * directly or through setRequest, and no other member reads it.
   */
  public HttpServletRequest request;
  
  static final int STATE_ACTIVE = 1;
  static final int STATE_INACTIVE = 2;
  static final int STATE_NONE = 0;
  /**
   * Source of every setting read by the add*Checks methods. Both constructors assign it, and
   * setSettings can swap it later.
   */
  private SystemSettings settings;

  /**
   * Default construction reads the settings through PathBasedSystemSettings; the second
   * constructor lets a caller supply any other SystemSettings source instead.
   */
  public PentahoXmlTester(){
    setSettings(new PathBasedSystemSettings());
  }
  public PentahoXmlTester(SystemSettings settings){
    setSettings(settings);
  }
  
  /**
   * The only precondition checked is that a request has been supplied. Its contents are never read
   * here.
   */
  public CanRunStatus getCanRunDiagnostic() {
    if(request != null) {
      return CanRunStatus.OK_TO_RUN_TEST;
    }
    return CanRunStatus.REQUIRES_MORE_PARAMETERS;
  }

  public String getDescription() {
    return Messages.getMessage("PentahoXmlTester.USER_DESCRIPTION");
  }

  /**
   * Returns null, so no help link is offered for this test.
   */
  public String getDiagnosticTestHelpLink() {
    return null;
  }

  public String getId() {
    return "PentahoXmlTester";  //$NON-NLS-1$
  }

  public String getName() {
    return "PentahoXmlTester"; //$NON-NLS-1$
  }

  /**
   * Returns null rather than an empty list when the request is missing, so callers must handle a
   * null result. Otherwise the list holds every entry collectServiceChecks appended, in order.
   */
  public List<IDiagnosticDisplay> performTest() throws DiagnosticException {
    if(getCanRunDiagnostic() != CanRunStatus.OK_TO_RUN_TEST) {
      return null;
    }
    List<IDiagnosticDisplay> results = new ArrayList<IDiagnosticDisplay>();
    collectServiceChecks(results);
    return results;
  }
  
  
  public void setSettings(SystemSettings settings){
    this.settings = settings;
  }

  /**
   * Collects every check into the caller's list. Each factory lookup sits in its own try block, so
   * one ObjectFactoryException leaves only that variable null and the remaining lookups still run.
   * The null then shows up below as a FAIL or WARN entry instead of aborting the test.
   */
  private void collectServiceChecks(List<IDiagnosticDisplay> results) {
    // The local copy shadows the field, so every helper below receives the same settings object
    // for the whole run.
    SystemSettings settings = this.settings;
    IPentahoSession session = PentahoSessionHolder.getSession();

    // Reported as a plain attribute with a null status argument, so it is shown as information
    // rather than judged.
    String urlToServer = PentahoSystem.getApplicationContext().getFullyQualifiedServerURL();
    
    results.add(new DiagnosticAttribute("fully-qualified-server-url", "fully-qualified-server-url", Messages.getMessage("PentahoXmlTester.USER_FULLY_QUALIFIED_SERVER_URL"), urlToServer, null)); //$NON-NLS-1$
    

    IVersionHelper versHelper = null;
    IUITemplater uiTemplater = null;
    ISolutionEngine solutionEngine = null;
    IBackgroundExecution backgndEngine = null;
    IAuditEntry auditor = null;
    XmlComponent xmlComp = null;
    IAclPublisher aclPub = null;
    IAclVoter aclVoter = null;
    ICacheManager cacheManager = null;
    IConditionalExecution condExec = null;
    IDBDatasourceService dbDsService = null;
    IDatasourceMgmtService dsMgmtSvc = null;
    IPasswordService pwdService = null;
    IMessageFormatter msgFormatter = null;
    IUserSettingService userSettingSvc = null;
    BaseOutputHandler fileOutputHandler = null;
    BaseOutputHandler contentOutputHandler = null;

    // Lookups by interface use the factory's default binding for this session; the ones with an
    // extra string argument ("IUserFilesComponent", "file", "contentrepo") ask for a named object
    // of the given class.
    try {
      versHelper = PentahoSystem.getObjectFactory().get(IVersionHelper.class, session);
    } catch (ObjectFactoryException exfe) {
      // not available; reported by the null checks below
    }
    try {
      uiTemplater = PentahoSystem.getObjectFactory().get(IUITemplater.class, session);
    } catch (ObjectFactoryException exfe) {
      // not available; reported by the null checks below
    }
    try {
      solutionEngine = PentahoSystem.getObjectFactory().get(ISolutionEngine.class, session);
    } catch (ObjectFactoryException exfe) {
      // not available; reported by the null checks below
    }
    try {
      backgndEngine = PentahoSystem.getObjectFactory().get(IBackgroundExecution.class, session);
    } catch (ObjectFactoryException exfe) {
      // not available; reported by the null checks below
    }
    try {
      auditor = PentahoSystem.getObjectFactory().get(IAuditEntry.class, session);
    } catch (ObjectFactoryException exfe) {
      // not available; reported by the null checks below
    }
    try {
      xmlComp = PentahoSystem.getObjectFactory().get(XmlComponent.class, "IUserFilesComponent", session); //$NON-NLS-1$
    } catch (ObjectFactoryException exfe) {
      // not available; reported by the null checks below
    }
    try {
      aclPub = PentahoSystem.getObjectFactory().get(IAclPublisher.class, session);
    } catch (ObjectFactoryException exfe) {
      // not available; reported by the null checks below
    }
    try {
      aclVoter = PentahoSystem.getObjectFactory().get(IAclVoter.class, session);
    } catch (ObjectFactoryException exfe) {
      // not available; reported by the null checks below
    }
    try {
      cacheManager = PentahoSystem.getObjectFactory().get(ICacheManager.class, session);
    } catch (ObjectFactoryException exfe) {
      // not available; reported by the null checks below
    }
    try {
      condExec = PentahoSystem.getObjectFactory().get(IConditionalExecution.class, session);
    } catch (ObjectFactoryException exfe) {
      // not available; reported by the null checks below
    }
    try {
      dbDsService = PentahoSystem.getObjectFactory().get(IDBDatasourceService.class, session);
    } catch (ObjectFactoryException exfe) {
      // not available; reported by the null checks below
    }
    try {
      dsMgmtSvc = PentahoSystem.getObjectFactory().get(IDatasourceMgmtService.class, session);
    } catch (ObjectFactoryException exfe) {
      // not available; reported by the null checks below
    }
    try {
      dsMgmtSvc = PentahoSystem.getObjectFactory().get(IDatasourceMgmtService.class, session);
    } catch (ObjectFactoryException exfe) {
      // not available; reported by the null checks below
    }
    try {
      pwdService = PentahoSystem.getObjectFactory().get(IPasswordService.class, session);
    } catch (ObjectFactoryException exfe) {
      // not available; reported by the null checks below
    }
    try {
      msgFormatter = PentahoSystem.getObjectFactory().get(IMessageFormatter.class, session);
    } catch (ObjectFactoryException exfe) {
      // not available; reported by the null checks below
    }
    try {
      userSettingSvc = PentahoSystem.getObjectFactory().get(IUserSettingService.class, session);
    } catch (ObjectFactoryException exfe) {
      // not available; reported by the null checks below
    }
    try {
      fileOutputHandler = PentahoSystem.getObjectFactory().get(BaseOutputHandler.class, "file", session); //$NON-NLS-1$
    } catch (ObjectFactoryException exfe) {
      // not available; reported by the null checks below
    }
    try {
      contentOutputHandler = PentahoSystem.getObjectFactory().get(BaseOutputHandler.class, "contentrepo", session); //$NON-NLS-1$
    } catch (ObjectFactoryException exfe) {
      // not available; reported by the null checks below
    }

    // Read once and reused: it becomes its own result here and is later passed to
    // addCacheProviderChecks to decide whether the live cache manager is queried.
    boolean initOK = PentahoSystem.getInitializedOK();
    // An uninitialized system is reported as FAIL. The description is looked up under
    // "PentahoXmlTester.USER_PentahoSystem Initialized".
    results.add( booleanResult("PentahoSystem Initialized", initOK, ResultCode.FAIL));
    
    // Missing core services are graded FAIL, while optional ones (output handlers, the user files
    // component, conditional execution, cache manager, message formatter, user settings) are
    // graded WARN. Any found object passes and shows its runtime class name.
    results.add(notNullResult("ISolutionEngine", solutionEngine, ResultCode.FAIL)); //$NON-NLS-1$
    results.add(notNullResult("IUITemplater", uiTemplater, ResultCode.FAIL)); //$NON-NLS-1$
    results.add(notNullResult("IBackgroundExecution", backgndEngine, ResultCode.FAIL)); //$NON-NLS-1$
    results.add(notNullResult("IAclPublisher", aclPub, ResultCode.FAIL)); //$NON-NLS-1$
    results.add(notNullResult("IAclVoter", aclVoter, ResultCode.FAIL)); //$NON-NLS-1$
    results.add(notNullResult("IAuditEntry", auditor, ResultCode.FAIL)); //$NON-NLS-1$
    results.add(notNullResult("file", fileOutputHandler, ResultCode.WARN)); //$NON-NLS-1$
    results.add(notNullResult("contentrepo", contentOutputHandler, ResultCode.WARN)); //$NON-NLS-1$
    results.add(notNullResult("IVersionHelper", versHelper, ResultCode.FAIL)); //$NON-NLS-1$
    results.add(notNullResult("IUserFilesComponent", xmlComp, ResultCode.WARN)); //$NON-NLS-1$
    results.add(notNullResult("IDBDatasourceService", dbDsService, ResultCode.FAIL)); //$NON-NLS-1$
    results.add(notNullResult("IDatasourceMgmtService", dsMgmtSvc, ResultCode.FAIL)); //$NON-NLS-1$
    results.add(notNullResult("IConditionalExecution", condExec, ResultCode.WARN)); //$NON-NLS-1$
    results.add(notNullResult("ICacheManager", cacheManager, ResultCode.WARN)); //$NON-NLS-1$
    results.add(notNullResult("IPasswordService", pwdService, ResultCode.FAIL)); //$NON-NLS-1$
    results.add(notNullResult("IMessageFormatter", msgFormatter, ResultCode.WARN)); //$NON-NLS-1$
    results.add(notNullResult("IUserSettingService", userSettingSvc, ResultCode.WARN));  //$NON-NLS-1$
    
    /*
     * Now test the system settings
     */
    addAdminPluginChecks(results, settings);
    // Settings checks run after the service checks and append in this order. Each one reads only
    // the shared settings, except the cache check, which also takes the init flag.
    addCacheProviderChecks(results, settings, initOK);
    addSystemListenerChecks( results, settings);
    addSessionActionChecks( results, settings);
    addVersionCheckChecks(results, settings);

    addReportConfigChecks(results, settings);
    addDefaultSettings(results, settings);
    addDefaultAclChecks(results, settings);
  }

  /**
   * Pure reporting: each value is shown as read and may be null when the setting is absent, since
   * no status code is attached.
   */
  private void addDefaultSettings(List<IDiagnosticDisplay> results, SystemSettings settings) {
    String myValue = settings.getSystemSetting("default-parameter-xsl", null);
    results.add(new DiagnosticAttribute("default-parameter-xsl", "default-parameter-xsl", Messages.getMessage("PentahoXmlTester.USER_DEFAULT_XSL"), myValue, null));

    myValue = settings.getSystemSetting("log-file", null);
    results.add(new DiagnosticAttribute("log-file", "log-file", Messages.getMessage("PentahoXmlTester.USER_DEFAULT_LOG_FILE"), myValue, null));

    myValue = settings.getSystemSetting("log-level", null);
    results.add(new DiagnosticAttribute("log-level", "log-level", Messages.getMessage("PentahoXmlTester.USER_DEFAULT_LOG_LEVEL"), myValue, null));

  }

  /**
   * Each child element under default-acls produces four FAIL-graded checks: the role and acl
   * attributes must exist, and so must their text values.
   */
  private void addDefaultAclChecks (List<IDiagnosticDisplay> results, SystemSettings settings){
    List<Element> aclElemList = settings.getSystemSettings("acl-publisher/default-acls/*");
    //<acl-publisher>
    //
    //
    //<default-acls>
    //    <acl role="Administrator" acl="ACL_ALL"/>
    //    <acl role="Authenticated" acl="ACL_ALL"/>
    //</default-acls>
    //</acl-publisher>
    Attribute role = null;
    // These hold the current element's attributes. They are reassigned on each pass, so nothing
    // carries from one element to the next.
    Attribute acl = null;
    // A 1-based position used only to keep the result names unique; with an empty list no results
    // are added at all.
    int i = 0;
    for(Element elem : aclElemList){
      i++;
      String elemIdxRole = "acl-publisher/default-acls/role:";
      String elemIdxAcl = "acl-publisher/default-acls/acl:";
      role = elem.attribute("role");
      acl = elem.attribute("acl");
      // For the second element this yields names such as "acl-publisher/default-acls/role:Node:2"
      // and "acl-publisher/default-acls/acl:Node:2".
      results.add(notNullResult(elemIdxRole+"Node:"+i, role, ResultCode.FAIL) );
      results.add(notNullResult(elemIdxAcl+"Node:"+i, acl, ResultCode.FAIL) );

      // A missing attribute makes the derived text null too, so that element fails both the Node
      // and the Value check for it.
      String roleStr = role != null ? role.getText() : null;
      String aclStr = acl != null ? acl.getText() : null;
      results.add(notNullResult(elemIdxRole+"Value:"+i, roleStr, ResultCode.FAIL) );
      results.add(notNullResult(elemIdxAcl+"Value:"+i, aclStr, ResultCode.FAIL) );
      

    }

  }
  
  /**
   * Reports each property of the version-check listener bean in systemListeners.xml as a
   * "version-check-config/<name>" attribute. The value comes from the value attribute when it is
   * non-empty, otherwise from a child value element.
   */
  private void addVersionCheckChecks (List<IDiagnosticDisplay> results, SystemSettings settings){
    String config = "version-check-config";
    String configProperty = null;
    String key = null;
    String value = null;
    String value2 = null;
    String value3 = null;
    // The XPath matches the listener bean by its exact class attribute inside the listener list.
    List<Element> versionCheckElemList = settings.getSystemSettings("systemListeners.xml", 
      "beans/bean/constructor-arg/list/bean[@class='org.pentaho.platform.scheduler.versionchecker.VersionCheckSystemListener']"); 
    // Only an exact single match is inspected. With zero or several matching beans this method
    // adds no results.
    if(versionCheckElemList != null && versionCheckElemList.size() == 1){
      Element elem = versionCheckElemList.get(0);
      if(null != elem.attribute("class")){
        @SuppressWarnings("unchecked")
        List<Element> propertyList = (List<Element>) elem.selectNodes( "property" );
        for(Element property:propertyList){
          value2 = property.attributeValue("value");
          String propertyName = property.attributeValue("name");
          
          // Properties with a null or empty name attribute leave key, configProperty and value as
          // they were before this pass.
          if(propertyName != null && propertyName.length() > 0){
            configProperty = propertyName;
            key = config+"/"+configProperty;
            // An empty value attribute counts as absent, so <property name="x" value=""> falls
            // through to the child element lookup.
            if(value2 != null && value2.length() > 0){
              value = value2;
            } else {
              // value may be given as a child element: <property name=""><value>...</value></property>
              Node node = property.selectSingleNode("value");
              if(node != null){
                value3 = node.getText();
                value=value3;
              } else {
                // Reported with the generic item "property", so every property lacking both value
                // forms produces the same id "version-check-config/property".
                results.add( missingResult( config, "property", "PentahoXmlTester.MISSING_VERSION_CHECK_CONFIG_PROPERTY"));
              }
            }
          }
          // Added for every property, including ones that produced a missing result above.
          results.add(new DiagnosticAttribute(key, configProperty, Messages.getMessage("PentahoXmlTester.USER_VERSION_CHECK"), value, null));       
        }
      }
    }
  }

  /**
   * Reads each child of report-config and shows its name and value. A child lacking either
   * attribute becomes a FAIL entry instead.
   */
  private void addReportConfigChecks (List<IDiagnosticDisplay> results, SystemSettings settings){
    String name = "name";
    String value = "value";
    Attribute nameAttr = null;
    Attribute valueAttr = null;
    String key = null;
    String configProperty = null;
    String configValue = null;
    List<Element> reportConfigElemList = settings.getSystemSettings("report-config/*");
    // Each child of report-config is expected to carry both a name and a value attribute; a child
    // that lacks one is reported as a missing item.
    for(Element elem : reportConfigElemList){
      //XML Doc should look like: <config name="" value=""/>
      nameAttr = elem.attribute(name);
      valueAttr = elem.attribute(value);
      if (nameAttr == null || valueAttr == null) {
        // When both attributes are absent only "name" is reported, because the name check is
        // evaluated first.
        results.add(missingResult("report-config", nameAttr == null ? name : value, "PentahoXmlTester.USER_REPORT_CONFIG"));
        continue;
      }
      configProperty = nameAttr.getText();
      configValue = valueAttr.getText();
      // A child <config name="foo" value="bar"/> yields the key "report-config/foo" with the value
      // "bar".
      key = "report-config/"+nameAttr.getText();
      results.add(new DiagnosticAttribute(key, configProperty, Messages.getMessage("PentahoXmlTester.USER_REPORT_CONFIG"), configValue, null));
    }
  }

  /**
   * Session Action
   * 
   * Doc looks like
   * 
   *   <beans>
   *     <bean class = "org.pentaho...">
   *         <constructor-arg>
   *           <list>
   *             <bean class="org.pentaho..." scope=''>
   *                 <property name="execution-phase" value="STARTUP"/>
   *                 <property name="solution-path" value="solution:admin/update_sample_data.xaction"/>
   *                 <property name="action-sequence" value="update_sample_data.xaction"/>
   *         ...........
   * 
   * @param results
   * @param settings
   */
  private void addSessionActionChecks (List<IDiagnosticDisplay> results, SystemSettings settings){
    String desc = null;
    String solPath = null;
    String execPhase = null;
    String propName = null;
    String propValue = null;
    // Each element of the bean list in sessionStartupActions.xml becomes one attribute. An empty
    // list adds nothing.
    List<Element> sessionActionsElemList = settings.getSystemSettings( "sessionStartupActions.xml", 
    "beans/bean/constructor-arg/list/*"); 
    for(Element elem : sessionActionsElemList){
      @SuppressWarnings("unchecked") // dom4j doesn't implement generics
      List<Element> props = elem.selectNodes("property");
      // The three values are read by position, not by property name: the first property is taken
      // as the description, the second as the solution path and the third as the execution phase.
      // Reordering the properties in sessionStartupActions.xml changes what each result shows; a
      // missing property gives null.
      desc = (props.size() > 0) ? props.get(0).attributeValue("value") : null;
      solPath = (props.size() > 1) ? props.get(1).attributeValue("value") : null;
      execPhase = (props.size() > 2) ? props.get(2).attributeValue("value") : null;

      // String concatenation turns a missing value into the text "null"; for example, description
      // "X", phase "STARTUP" and path "p" give "system-actions/X/STARTUP/p".
      propName = "system-actions/"+desc+"/"+execPhase+"/"+solPath;
      propValue = solPath; 
      results.add(new DiagnosticAttribute(propName, desc, Messages.getMessage("PentahoXmlTester.USER_SYSTEM_ACTION"), propValue, null));

  }
 }


  /**
   * Checks that a cache provider class is configured, and when the platform is initialized, that a
   * live cache manager is actually available.
   */
  private void addCacheProviderChecks (List<IDiagnosticDisplay> results, SystemSettings settings, boolean initOK){
    String clsName = settings.getSystemSetting( "cache-provider/class", null );

    // A missing class setting is a FAIL; the value shown is the class of the returned object, a
    // String, not the configured class name.
    results.add(notNullResult("cache-provider/class", clsName, ResultCode.FAIL)); //$NON-NLS-1$
    // The fallback passed here is the literal text "null", so an absent region setting still
    // yields a non-null string.
    String regionName = settings.getSystemSetting( "cache-provider/region", "null" ); //$NON-NLS-1$
    results.add(notNullResult("cache-provider/region", regionName, ResultCode.WARN)); //$NON-NLS-1$

    // Skipping this step avoids asking an uninitialized PentahoSystem for its cache manager.
    if ( !initOK ) {
      return;
    }

    // Uses the same name as the settings check above, so both entries carry the id
    // "cache-provider/classNotNullTestResult". This one judges the live object returned for a null
    // session.
    results.add(notNullResult("cache-provider/class", PentahoSystem.getCacheManager(null), ResultCode.FAIL)); //$NON-NLS-1$
  }

  /**
   * Validates every listener declared in systemListeners.xml and then requires five named
   * listeners. Each declared entry yields a not-null check and, when it has a class, an
   * instantiation check.
   */
  private void addSystemListenerChecks (List<IDiagnosticDisplay> results, SystemSettings settings){

    List<Element> systemListenerElemList = settings.getSystemSettings("systemListeners.xml", 
        "beans/bean/constructor-arg/list/*"); 
    
    Element elem = null;
    String classStr = null;
    // Collects short class names only; the required-listener checks below do exact, case-sensitive
    // matches against this list.
    List<String> listenerNames = new ArrayList<String>();
    
    for( Iterator<Element> it = systemListenerElemList.iterator(); it.hasNext(); ) {
      elem = it.next();
      classStr = elem.attributeValue("class");
       
      classStr = classStr != null ? classStr.trim() : null;

      // The listener name is the class name after its last dot, so
      // "org.pentaho.platform.plugin.action.kettle.KettleSystemListener" yields
      // "KettleSystemListener". A name with no dot gives lastIndexOf -1, so the whole string is
      // kept. The required-listener checks below compare against these short names, so a listener
      // counts as present whatever its package. An entry without a class fails as "null".
      if (classStr != null) {
        listenerNames.add( classStr.substring( classStr.lastIndexOf('.') + 1, classStr.length() ));
      }
      // String.valueOf makes a missing class appear under the name "null" rather than throwing on
      // toString.
      results.add(notNullResult(String.valueOf(classStr), classStr, ResultCode.FAIL)); //$NON-NLS-1$
      // Loads and constructs each listener class with its no-argument constructor, so constructor
      // side effects run during the diagnostic. Any exception downgrades that entry to FAIL.
      classInstanceResult(results, classStr != null ? classStr.trim() : null, ResultCode.FAIL); //$NON-NLS-1$ 
    }

    // Each required listener absent from the list adds one FAIL entry, for example
    // "system-listeners/kettle_Missing".
    if( listenerNames.indexOf("KettleSystemListener") < 0 ){
      results.add( missingResult("system-listeners", "kettle", "PentahoXmlTester.USER_SYSTEM_LISTENER_MISSING"));
    }
    if( listenerNames.indexOf("MondrianSystemListener") < 0 ){
      results.add( missingResult("system-listeners", "mondrian", "PentahoXmlTester.USER_SYSTEM_LISTENER_MISSING"));
    }
    if( listenerNames.indexOf("QuartzSystemListener") < 0 ){
      results.add( missingResult("system-listeners", "quartz", "PentahoXmlTester.USER_SYSTEM_LISTENER_MISSING"));
    }
    if( listenerNames.indexOf("JFreeReportSystemListener") < 0 ){
      results.add( missingResult("system-listeners", "jfree-report", "PentahoXmlTester.USER_SYSTEM_LISTENER_MISSING"));
    }
    if( listenerNames.indexOf("AuditReportingSystemListener") < 0 ){
      results.add( missingResult("system-listeners", "audit-reporting", "PentahoXmlTester.USER_SYSTEM_LISTENER_MISSING"));
    }
  }


  /**
   * Same pattern as the listener checks, applied to adminPlugins.xml: each declared plugin gets a
   * not-null check and an instantiation check, and four publishers are required by short class
   * name.
   */
  private void addAdminPluginChecks (List<IDiagnosticDisplay> results, SystemSettings settings){
    List<Element> adminPluginElementList = settings.getSystemSettings("adminPlugins.xml", "beans/bean/constructor-arg/list/*"); //$NON-NLS-1$ //$NON-NLS-2$
    Element elem = null;
    String classStr = null;
    List<String> pluginNames = new ArrayList<String>();
    for( Iterator<Element> it = adminPluginElementList.iterator(); it.hasNext(); ) {
      elem = it.next();
      classStr = elem.attributeValue("class");

      classStr = classStr != null ? classStr.trim() : null;

      // The plugin name is the class name after its last dot, so "a.b.SettingsPublisher" yields
      // "SettingsPublisher". The publisher checks below compare only these short names. An entry
      // without a class fails as "null".
      if (classStr != null) {
        pluginNames.add( classStr.substring( classStr.lastIndexOf('.') + 1, classStr.length() ));
      }
      results.add(notNullResult(String.valueOf(classStr), classStr, ResultCode.FAIL)); //$NON-NLS-1$
      // As with the listeners, a class that cannot be loaded or constructed gets a FAIL entry, and
      // a null class is skipped.
      classInstanceResult(results, classStr != null ? classStr.trim() : null, ResultCode.FAIL); //$NON-NLS-1$ 
    }

    // A missing publisher adds a FAIL entry such as "publishers/metadata_Missing", with its own
    // description key per publisher.
    if( pluginNames.indexOf("MetadataPublisher") < 0 ){
      results.add( missingResult("publishers", "metadata", "PentahoXmlTester.USER_METADATA_PUBLISHER_MISSING"));
    }
    if( pluginNames.indexOf("SolutionPublisher") < 0 ){
      results.add( missingResult("publishers", "solution-repository", "PentahoXmlTester.USER_SOLUTION_REPOSITORY_PUBLISHER_MISSING"));
    }    
    if( pluginNames.indexOf("SettingsPublisher") < 0 ){
      results.add( missingResult("publishers", "system-settings", "PentahoXmlTester.USER_SYSTEM_SETTINGS_PUBLISHER_MISSING"));
    }    
    if( pluginNames.indexOf("GlobalListsPublisher") < 0 ){
      results.add( missingResult("publishers", "global-actions", "PentahoXmlTester.USER_GLOBAL_ACTIONS_PUBLISHER_MISSING"));
    }    
  }

  /**
   * Always builds a FAIL entry. For category "publishers" and item "metadata", the name is
   * "publishers/metadata_Missing", the id is "publishers/metadata", and the value is the
   * USER_MISSING message formatted with the item.
   */
  private DiagnosticTestResult missingResult(final String category, final String item, final String translatableMessageKey) {
    DiagnosticTestResult result = new DiagnosticTestResult();
    final String key = category+'/'+item+"_Missing"; //$NON-NLS-1$
    result.setResultCode(ResultCode.FAIL);
    result.setName(key);
    result.setDescription(Messages.getMessage(translatableMessageKey));
    result.setValue(Messages.getFormattedMessage("PentahoXmlTester.USER_MISSING", item));
    result.setId(category+'/'+item);
    return result;
  }

  /**
   * Passes when the second argument is non-null; otherwise it uses the supplied code, so the
   * caller chooses FAIL or WARN. The first argument's toString gives the name and id:
   * "ISolutionEngine" yields the id "ISolutionEngineNotNullTestResult" and the description key
   * "PentahoXmlTester.USER_ISolutionEngine".
   */
  private DiagnosticTestResult notNullResult(final Object object, final Object configFail, final ResultCode trueValue) {
    DiagnosticTestResult result = new DiagnosticTestResult();
    final String key = object.toString()+"NotNullTestResult"; //$NON-NLS-1$
    result.setResultCode(configFail == null ? trueValue : ResultCode.PASS);
    result.setName(object.toString());    
    result.setDescription(Messages.getMessage("PentahoXmlTester.USER_"+object.toString())); //$NON-NLS-1$
    // Shows the runtime class name of what was found, so a String setting shows java.lang.String,
    // not its text.
    result.setValue((configFail != null) ? configFail.getClass().getName(): "null");
    result.setId(key);
    return result;
  }

  /**
   * A null object gives a FAIL entry that is returned but not added to the list. A non-null object
   * is added as PASS, named and valued by its runtime class, with the id "<class>_Instanceable".
   */
  private DiagnosticTestResult instanceResult(final List<IDiagnosticDisplay> results, final Object object, final ResultCode falseValue) {
    DiagnosticTestResult result = new DiagnosticTestResult();
    if( null == object ){
      result.setResultCode(ResultCode.FAIL);
      return result;
    }
    
    final String key = object.getClass().getName()+"_Instanceable"; //$NON-NLS-1$
    
    try {
      result.setResultCode(ResultCode.PASS  );
    } catch (Exception e) {
      result.setResultCode(falseValue);
    }       
    result.setName(object.getClass().getName());    
    result.setDescription(Messages.getMessage("PentahoXmlTester.USER_"+key)); //$NON-NLS-1$
    result.setValue(object.getClass().getName());
    result.setId(key);
    results.add(result);
    return result;
  }

  /**
   * Returns null and adds nothing for a null class name. Otherwise it adds and returns one entry
   * whose name and value are the class name and whose id is "<name>_Instanceable".
   */
  private DiagnosticTestResult classInstanceResult(final List<IDiagnosticDisplay> results, final String object, final ResultCode falseValue) {
    if( null == object ){
      return null;
    }

    DiagnosticTestResult result = new DiagnosticTestResult();
    final String key = object+"_Instanceable"; //$NON-NLS-1$
    
    try {
      // Loading the class also runs its static initializers, and it must have an accessible
      // no-argument constructor. Any exception, such as a missing class, is mapped to the caller's
      // code.
      Object newInstance = Class.forName(object.trim()).newInstance();
      if(newInstance != null){
        result.setResultCode(ResultCode.PASS  );
      }else {
        result.setResultCode(ResultCode.FAIL);
      }
      
    } catch (Exception e) {
      //if we get here, then we can't instantiate the class, which means it failed.
      result.setResultCode(falseValue);
    }       
    result.setName(object);    
    result.setDescription(Messages.getMessage("PentahoXmlTester.USER_"+key)); //$NON-NLS-1$
    result.setValue(object);
    result.setId(key);
    results.add(result);
    return result;
  }

  /**
   * Passes on true and otherwise uses the supplied code. The value is "true" or "false", and the
   * id appends "BooleanTestResult" to the name.
   */
  private DiagnosticTestResult booleanResult(final Object object, final boolean bool, final ResultCode falseValue) {
    DiagnosticTestResult result = new DiagnosticTestResult();
    final String key = object.toString()+"BooleanTestResult"; //$NON-NLS-1$
    result.setResultCode(bool ? ResultCode.PASS : falseValue);
    result.setName(object.toString());    
    result.setDescription(Messages.getMessage("PentahoXmlTester.USER_"+object.toString())); //$NON-NLS-1$
    result.setValue(Boolean.toString(bool));
    result.setId(key);
    return result;
  }

  /**
   * Supplying a non-null request here is what lets performTest run.
   */
  public void setRequest(HttpServletRequest request) {
    this.request = request;

  }
}
