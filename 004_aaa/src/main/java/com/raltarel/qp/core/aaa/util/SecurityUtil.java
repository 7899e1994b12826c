package com.raltarel.qp.core.aaa.util;

import com.raltarel.qp.core.aaa.exception.AAAException;
import com.raltarel.qp.core.aaa.exception.AAAExceptionCode;
import com.raltarel.qp.core.aaa.shiro.QPLocalCacheManager;
import com.raltarel.qp.core.aaa.shiro.QPLocalWebSessionManager;

import java.io.Serializable;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.UnavailableSecurityManagerException;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheManager;
import org.apache.shiro.codec.Base64;
import org.apache.shiro.config.IniSecurityManagerFactory;
import org.apache.shiro.crypto.AesCipherService;
import org.apache.shiro.crypto.CipherService;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.UnknownSessionException;
import org.apache.shiro.session.mgt.DefaultSessionKey;
import org.apache.shiro.session.mgt.SessionManager;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.DelegatingSubject;
import org.apache.shiro.util.Factory;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.apache.shiro.web.subject.WebSubject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers around Shiro for string encryption, reading the current subject and session,
 * building subjects and removing users from authorization caches.
 */
public class SecurityUtil {
	private final static Logger  log = LoggerFactory.getLogger(SecurityUtil.class);
	
	/**
	 * encrypt and decrypt share this key string. AES accepts only 16, 24 or 32 key bytes, so its
	 * UTF-8 encoding must keep one of those lengths.
	 */
	private static final String cipherKey = "PLACEHOLDER-KEY!";
	private static final String agentRealmAuthorizationCacheName = "agentRealm.authorizationCache";
	private static final String ldapRealmAuthorizationCacheName = "ldapRealm.authorizationCache";
	private static CipherService cipher =null ;
	protected static UTF8Util utf8Util = new UTF8Util();
	
	
	
	public final static String encrypt(String string) throws AAAException {
		
		try {
			CipherService cipher = getCipher();
			
			byte[] bytes = utf8Util.getBytes(string);
			byte[] key = utf8Util.getBytes(cipherKey);
			// AesCipherService puts a random IV in front of the ciphertext, so equal inputs
			// encrypt to different texts. decrypt needs the whole Base64 string.
			return cipher.encrypt(bytes, key).toBase64();
			
		} catch (Exception e) {
			// Any failure surfaces as AAAException E1441 with the cause attached.
			throw new AAAException(e, "", AAAExceptionCode.E1441, e.getMessage());
		}
		
	}
	
	public final static String decrypt(String encrypted) throws AAAException {
		
		// Null and empty input are rejected before decoding. Bad Base64, a wrong key or altered
		// data also end up as E1442 through the catch.
		if (encrypted == null || encrypted.length() <= 0) {
			throw new AAAException(AAAExceptionCode.E1442, "NULL or empty string : " + encrypted);
		}
		
		try {
			CipherService cipher = getCipher();
			
			byte[] encryptedBytes = Base64.decode(encrypted);
			byte[] key = utf8Util.getBytes(cipherKey);
			// Decoded as UTF-8 to match how encrypt turned the input into bytes.
			return new String(cipher.decrypt(encryptedBytes, key).getBytes(),"UTF8");
		}
		catch (Exception e) {
			throw new AAAException(e, "", AAAExceptionCode.E1442, e.getMessage());
		}
	}
	
	/**
	 * Synchronized so concurrent first callers share one cipher instance.
	 */
	private static synchronized final CipherService getCipher() {
		
		if (cipher == null) {
			cipher = new AesCipherService();
		}
		
		return cipher;
	}
	
	/**
	 * Will retrieve the currently logged in users name. This implementation is a basic one .
	 * It does not return full user name if principal collection is not available.
	 * 
	 * @return username or simple "anonymous"
	 */
	public final static String getCurrentUserName() {
		
		
		// Any exception while getting the subject, such as no bound security manager, leaves this
		// default in place.
		String username = "anonymous";
		
		try {
			Subject subject = SecurityUtils.getSubject();
			username = getUserName(subject);			
		} catch (Exception e) {
			
			if (log.isDebugEnabled()) {
				log.debug("Anonymous user intercepted");
			}
		}
		

		return username;
	}
	
	private static final String getUserName(Subject subject)
	{
		Object principal = subject.getPrincipal();
		
		// Handles a principal that is itself a collection or a plain String. Any other type, or no
		// principal, gives "anonymous".
		if(principal instanceof PrincipalCollection)
		{
			return ((PrincipalCollection)principal).oneByType(String.class);		
		}
		else if (principal instanceof String)
		{
			return (String) principal;
		}
		
		return "anonymous";		
	}
	
	private static final Integer getUserId(Subject subject) {
		PrincipalCollection principalCollection = subject.getPrincipals();
		Integer userId = principalCollection.oneByType(Integer.class);
		// 0 when no Integer principal exists. Null principals throw, which getUserId(Session)
		// catches.
		return userId != null ? userId : 0;
	}
	
	public final static Long getCurrentUnitId() {
		Subject subject = SecurityUtils.getSubject();
		return getUnitId(subject);
	}
	
	/**
	 * Returns a unit id from a session.
	 * If no session is provided or a unit id is not available in the session
	 * the unit id 0 will be returned.
	 * 
	 * @param session
	 * @return
	 */
	public  final static Long getUnitId(Session session){
		
		Long unitId = 0L;
		
		if(session != null) {
			
			Object sessionUnitId = session.getAttribute("uid");
			
			// "uid" is written by updateSessionUnitId. A value of another type, such as an
			// Integer, is ignored and gives 0.
			if(sessionUnitId != null && sessionUnitId instanceof Long) {
				unitId = (Long)sessionUnitId;
			}
		}
		
		return unitId;
	}
	
	/**
	 * Will return the unit id from the given subject.
	 * @param subject subject to get the id from
	 * @return the long version of the unit id. an id of 0 is invalid
	 */
	private static final Long getUnitId(Subject subject) {
		
		try{
		
			if(subject instanceof DelegatingSubject){
				
				String hostId = ((DelegatingSubject) subject).getHost();
				String unitId = hostId.substring(hostId.lastIndexOf(':') + 1);
				return Long.parseLong(unitId);
				
			}
		}catch(Exception e){
			if (log.isDebugEnabled()) {
				log.debug("Could not retrieve unit id from subject [{}] : {}",subject,e.getMessage());
			}
		}
		
		return 0L;
	}
	
	/**
	 * 
	 * Helper method that will create a subject for an anonymous user
	 * 
	 * @param host (the remote host which triggered this anonymous subject
	 * @return anonymous subject
	 */
	public final static Subject createAnonymousSecuritySubject(String host) {
		
		// Goes through getSecurityManager, so a manager is built from shiro.ini if none is bound
		// yet.
		Subject.Builder builder = new Subject.Builder(getSecurityManager());
		builder.host(host);
		return builder.buildSubject();
	}
	
	/**
	 * Will create a authenticated shiro subject with the provided user name 
	 * @param userName the user name to register in building the subject
	 * @param host the host name that should be registered in building the subject
	 * @param ldapPrincipal 
	 * @return a ready subject with authenticated state
	 */
	public final static Subject createProxiedSecuritySubject(String userName, String host, boolean ldapPrincipal) {
		
		// Unlike createAnonymousSecuritySubject, this throws UnavailableSecurityManagerException
		// when no manager is bound.
		final Subject.Builder builder = new Subject.Builder(SecurityUtils.getSecurityManager());
		// The realm name drives isLdapUser: "ldapRealm" counts as LDAP and "INTERNAL" does not.
		final SimplePrincipalCollection principals = new SimplePrincipalCollection(userName, ldapPrincipal ? "ldapRealm" : "INTERNAL");
		builder.principals(principals);
		builder.authenticated(true);
		builder.host(host);
		
		return builder.buildSubject();
	}
	/**
	 * Will check if current user has the permission for the given module and branch.
	 * Anonymous users are never permitted.
	 * @param module
	 * @param branchId
	 * @return
	 */
	public static final boolean hasPermission(String module, Integer branchId) {
	  if (!"anonymous".equals(getCurrentUserName())) {
		  // Checks the permission module:a:branchId, for example "reports:a:5". A null branchId
		  // gives "reports:a:null".
		  return SecurityUtils.getSubject().isPermitted(module + ":a:" + branchId);
	  }
		return false;	 
	}
	

  public static final void checkPermission(String module, Integer branchId) throws AAAException {
    if (hasPermission(module, branchId) == false) {
      throw new AAAException(AAAExceptionCode.E1094, getCurrentUserName(), module, branchId);
    }
  }
	
  
  /**
   * These session readers call getSession(), which creates a session when none exists. A missing
   * attribute gives null.
   */
  public static String getFirstName() {
    return (String)SecurityUtils.getSubject().getSession().getAttribute("fn");
  }
  
  public static String getLastName() {
    return (String)SecurityUtils.getSubject().getSession().getAttribute("ln");
  }
  
  /**
   * Reads the "userid" session attribute, unlike getUserId(Session), which looks for an Integer
   * principal.
   */
  public static Integer getUserId() {
    return (Integer)SecurityUtils.getSubject().getSession().getAttribute("userid");
  }
  
  public static String getShiroSessionId() {
    // getSession(false) never creates a session just to read its id.
    Session s = SecurityUtils.getSubject().getSession(false);
    if(s!= null){
    	Serializable id= s.getId();
    	return id.toString();
    }
    return null;
  }
  
  public static String getDirection() {
    Boolean rtl = (Boolean)SecurityUtils.getSubject().getSession().getAttribute("rtl");
    // Only a Boolean true in "rtl" gives "rtl"; a missing or false value gives "ltr".
    if(rtl!=null && rtl.booleanValue()) {
      return "rtl";
    }
    return "ltr";
  }
  
  public static String getLocale() {
    return (String)SecurityUtils.getSubject().getSession().getAttribute("lc");
  }
  
  
  public final static Session getSession(Serializable sessionId) {
    
    // Assumes a DefaultWebSecurityManager is bound; any other type throws ClassCastException.
    DefaultWebSecurityManager securityManager = (DefaultWebSecurityManager)SecurityUtils.getSecurityManager();
    
    SessionManager sessionManager = securityManager.getSessionManager();
    DefaultSessionKey sessionKey = new DefaultSessionKey(sessionId);
    
    try {
      return sessionManager.getSession(sessionKey);
    } catch (org.apache.shiro.session.UnknownSessionException e) {
      return null;
    }
    
  }
  
  /**
   * Returns the session, without triggering an underlying validation call
   * 
   */
  public final static Session getSessionWithoutValidation(Serializable sessionId)
  {
    Session session = null;
    
    DefaultWebSecurityManager securityManager = (DefaultWebSecurityManager)SecurityUtils.getSecurityManager();
    SessionManager sessionManager = securityManager.getSessionManager();
    
    // Other session managers give null, as does an unknown id.
    if(sessionManager instanceof QPLocalWebSessionManager)
    	{
    		QPLocalWebSessionManager qpSessionManager = (QPLocalWebSessionManager)sessionManager;
    		DefaultSessionKey sessionKey = new DefaultSessionKey(sessionId);

	    	try
	    	{
	    		session = qpSessionManager.getSessionWithoutValidation(sessionKey);
	    	}
	    	catch (UnknownSessionException e)
	    	{
	    	}    	
    }
    
    return session;
  }
  /**
   * Returns the security manager to use. This method will:
   * 1) try to fetch an instance within ShiroSecurityUtils
   * 2) create and initialize a default instance
   * 
   * @return
   */
  public final static org.apache.shiro.mgt.SecurityManager getSecurityManager() {
		  
		  org.apache.shiro.mgt.SecurityManager securityManager;
		  
		  try {
				securityManager = SecurityUtils.getSecurityManager();
			} catch (UnavailableSecurityManagerException use) {
		
				// The fallback manager is installed statically, so later calls find it instead of
				// reloading shiro.ini.
				securityManager = initializeDefaultSecurityManager();
			}
		  
		  
		  return securityManager;
	  }
  
  /**
   * Will initialized a default local security manager to use
   * @return 
   */
  private final static org.apache.shiro.mgt.SecurityManager initializeDefaultSecurityManager() {
	  
	  Factory factory = new IniSecurityManagerFactory("classpath:shiro.ini");
	  org.apache.shiro.mgt.SecurityManager securityManager = (org.apache.shiro.mgt.SecurityManager)factory.getInstance();
	  SecurityUtils.setSecurityManager(securityManager);
	  
	  return securityManager;
  }
  
  
  /**
   * Gets the user id of the specified session
   * @param session
   * @return the actual user id or 0 on error or anonymous user
   */
  public static Integer getUserId(Session session) {
		
		// Returns 0 for a null session, for any failure building the subject, and when no Integer
		// principal exists.
		if(session != null) {
			
			try {
				Subject builtSubject = getSubject(session);
				return getUserId(builtSubject);
			}
			catch (Exception e) {
				if(log.isDebugEnabled()) {
					log.debug("Could not get subject from Session : {}",e.getMessage());
				}
			}
		}
		return 0;
	}
  
  public static String getUserName(Session session) {
		
		if(session != null) {
			
			try {
				
				return getUserName(getSubject(session));
			}
			catch (Exception e) {
				if(log.isDebugEnabled()) {
					log.debug("Could not get subject from Session : {}",e.getMessage());
				}
				return "anonymous";
			}
		}
		
		
		return "anonymous";	
	}
  
  /**
   * Helper method that returns the host of the web request belonging to this subject
   * 
   * @return the remoteHost attribute
   */
  public static final String getRemoteHost()
  {
	  String host = "localhost";
	  final Subject subject = SecurityUtils.getSubject();

	  if(subject instanceof WebSubject)
	  {
		 WebSubject ws = (WebSubject)subject;
		 // Non-web subjects keep "localhost".
		 host = ws.getServletRequest().getRemoteHost();
	  }
	  
	  return host;
  }
  
  /**
   * Will return the subject associated with the current session
   * @throws UnavailableSecurityManagerException
   * @return the built subject
   */
  public static final Subject getSubject(Session session)
  {
	  org.apache.shiro.mgt.SecurityManager securityManager = SecurityUtils.getSecurityManager();
      return new Subject.Builder(securityManager).session(session).buildSubject();
  }
  
  /**
   * Updates the current user session with passed unit id value
   * @param unitId
   * @throws UnavailableSecurityManagerException 
   */
  public static final void updateSessionUnitId(Long unitId)
  {
	  	Subject subject = SecurityUtils.getSubject();
	  	Session session = subject.getSession(false);
	  	
	  	if(session != null)
	  	{
	  		session.setAttribute("uid", unitId);
	  	}
  }
  
  	/**
  	* Will return true if the user was authenticated using LDAP or SSO
  	* @throws UnavailableSecurityManagerException
  	* @return boolean
  	*/
  	public static final boolean isLdapUser()
  	{
	  	final Subject subject = SecurityUtils.getSubject();
	  	// Users authenticated through ssoRealm also count as LDAP users.
	  	boolean ldapRealm = (subject.getPrincipals() != null && !subject.getPrincipals().fromRealm("ldapRealm").isEmpty());
		  	if(!ldapRealm) {
		  		ldapRealm = subject.getPrincipals() != null && !subject.getPrincipals().fromRealm("ssoRealm").isEmpty();
		  	}
      return ldapRealm;
  	}
  	
  	public static final void expungeUserFromAgentRealmCache(String userName){
  		
  		
  		try{
  			// Removes the user from both the agent and LDAP realm authorization caches. Failures
  			// are logged only at debug level.
  			expungeUserFromCache(SecurityUtil.agentRealmAuthorizationCacheName, userName);
  			expungeUserFromCache(SecurityUtil.ldapRealmAuthorizationCacheName, userName);
  		}
  		catch(Exception e){
  			
  			if(log.isDebugEnabled()){
				log.debug("Unable to expire user "+ userName +" from agent realm cache.",e);
			}
  		}
	}
  	
  	public static final void expungeUserFromCache(String cacheName, String userName) {
  		
  		final org.apache.shiro.mgt.SecurityManager securityManager = SecurityUtil.getSecurityManager();
  		
  		final boolean isDefaultWebSecurityManager = securityManager != null && (securityManager instanceof DefaultWebSecurityManager);
  		
  		// Does nothing unless the manager is a DefaultWebSecurityManager whose cache manager is a
  		// QPLocalCacheManager.
  		if(!isDefaultWebSecurityManager)
  			return;
  		 
  		final CacheManager cacheManager = ((DefaultWebSecurityManager)securityManager).getCacheManager();
  		
  		final boolean isQPLocalCacheManager = cacheManager != null && cacheManager instanceof QPLocalCacheManager;
  		
  		if(!isQPLocalCacheManager)
  			return;
  		
  		
  		final Cache cache = cacheManager.getCache(cacheName);
  		if (cache != null && cache.keys() != null && !cache.keys().isEmpty()) {
  			for (final Object key : cache.keys()) {
  				final boolean keyIsSimplePrincipalCollection = key != null && key instanceof SimplePrincipalCollection;
  				if (!keyIsSimplePrincipalCollection) {
  					continue;
  				}
  				
  				final SimplePrincipalCollection principalCollection = (SimplePrincipalCollection) key;
  				final Object principal = principalCollection.getPrimaryPrincipal();
  				
  				// Matches on the primary principal only, compared with equals, so the user name
  				// must match exactly, including case.
  				final boolean principalMatchesUsername = principal != null && principal.equals(userName);
  				if (!principalMatchesUsername) {
  					continue;
  				}
  				
  				cache.remove(key);
  				log.debug("Removed user {} from cache {}", userName, cacheName);
  			}
  		}
  	}
  	
}
