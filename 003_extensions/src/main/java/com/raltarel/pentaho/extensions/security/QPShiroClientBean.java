/*
 * Implements the client either locally, through Shiro and a SecurityService found by JNDI, or
 * remotely over REST with a Jersey client; isLocal picks the path in every public call. After
 * Spring sets its properties, afterPropertiesSet switches to remote mode when the aaaRestUrl
 * system property or the url property is present. Account lookups go through a time-limited cache
 * keyed by session token or user name. getSessionAccount, getAccount, touchSession and
 * checkSession wrap failures in QAuthException with an operation-specific code.
 */
package com.raltarel.pentaho.extensions.security;

import com.raltarel.pentaho.extensions.security.exception.QAuthException;
import com.raltarel.pentaho.extensions.security.exception.QAuthExceptionCode;
import com.raltarel.qp.core.aaa.SecurityService;
import com.raltarel.qp.core.aaa.dto.Account;
import com.raltarel.qp.core.aaa.dto.SessionCheckResult;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;

import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.Subject;
import org.springframework.beans.factory.InitializingBean;

public class QPShiroClientBean implements QPShiroClient, InitializingBean {
  /**
   * Jersey client; created only in createRestClient and stays null in local mode.
   */
  private Client client;

  @Override
  public Account login(String username, Object password) {
    return isLocal ? loginLocal(username, password) : loginRemote(username, password);
  }

  @Override
  public Account getSessionAccount(String sessionToken) {
    // Whether it comes from the cache or from the service, the account is cached again under both
    // the token and its user name. This resets the timestamp, so an entry read within each
    // evictTimeMillis window does not expire, and a later getAccount by name can be answered from
    // the cache.
    Account account = getFromCache(sessionToken);
    if (account == null) {
      try {
        account = isLocal ? getLocalSessionAccount(sessionToken) : getRemoteSessionAccount(sessionToken);
      } catch (Exception e) {
        throw new QAuthException(QAuthExceptionCode.AUTHENTICATION_FAILED, e.getMessage());
      }
    }

    if (account != null) {
      updateCache(sessionToken, account);
      updateCache(account.getUserName(), account);
    }

    return account;
  }

  @Override
  public void touchSession(String sessionToken) {
    // A cached account for the token stands in for a recent touch, so only a cache miss reaches
    // the service.
    Account account = getFromCache(sessionToken);
    if (account == null) {
      try {
        if (isLocal)
          touchLocalSession(sessionToken);
        else
          touchRemoteSession(sessionToken);
      } catch (Exception e) {
        throw new QAuthException(QAuthExceptionCode.SESSION_TOUCH_FAILED, e.getMessage());
      }
    }
  }

  @Override
  public boolean checkSession(String sessionToken) {
    // Not cached; every check reaches the service.
    try {
      if (isLocal)
        return checkLocalSession(sessionToken);
      else
        return checkRemoteSession(sessionToken);

    } catch (Exception e) {
      throw new QAuthException(QAuthExceptionCode.SESSION_CHECK_FAILED, e.getMessage());
    }
  }

  @Override
  public Account getAccount(String username) {
    // The same cache is shared with getSessionAccount and getUnauthenticatedAccount, so an entry
    // stored by either can answer here.
    Account account = getFromCache(username);
    if (account == null) {
      try {
        account = isLocal ? getLocalAccount(username) : getRemoteAccount(username);
      } catch (Exception e) {
        throw new QAuthException(QAuthExceptionCode.AUTHENTICATION_FAILED, e.getMessage());
      }
    }

    if (account != null) {
      updateCache(username, account);
    }

    return account;
  }

  @Override
  public void logout(String sessionToken) {
    if (isLocal)
      logoutLocal(sessionToken);
    else
      logoutRemote(sessionToken);

  }

  @Override
  public Account getUnauthenticatedAccount(String username) {
    // Unlike getAccount, lookup exceptions propagate here without wrapping.
    Account account = getFromCache(username);
    if (account == null)
      account = isLocal ? getLocalUnauthenticatedAccount(username) : getRemoteUnauthenticatedAccount(username);

    if (account != null) {
      updateCache(username, account);
    }

    return account;
  }

  Account loginLocal(String username, Object password) {
    Subject subject = SecurityUtils.getSubject();
    // Shiro throws on rejected credentials, so the account is fetched only after a successful
    // login; a null password throws NullPointerException.
    subject.login(new UsernamePasswordToken(username, password.toString()));

    return getLocalAccount(username);
  }

  Account loginRemote(String username, Object password) {
    HTTPBasicAuthFilter filter = new HTTPBasicAuthFilter(username, password.toString());
    // the credentials go on this request only, not on the shared client
    WebResource login = client.resource(url + "/login");
    login.addFilter(filter);
    WebResource.Builder resource = login.accept("application/json");
    // POSTs to /login with basic credentials; the JSON reply becomes an Account through the POJO
    // mapping enabled in createRestClient.
    Account account = resource.method("POST", new GenericType<Account>() {
    });
    return account;
  }

  Account getLocalSessionAccount(String sessionToken) {
    Account account = null;
    try {
      // Any failure, including a failed JNDI lookup, is swallowed and yields null, so
      // getSessionAccount caches nothing.
      account = this.getLocalSecurityService().getSessionAccount(sessionToken);
    } catch (Exception e) {
    }
    return account;
  }

  Account getRemoteSessionAccount(String sessionToken) {
    WebResource.Builder resource = client.resource(url + "/account?token=" + sessionToken).accept("application/json");
    Account account = resource.method("GET", new GenericType<Account>() {
    });
    return account;
  }

  void touchLocalSession(String sessionToken) {
    try {
      this.getLocalSecurityService().touchSession(sessionToken);
    } catch (Exception e) {
    }
  }

  void touchRemoteSession(String sessionToken) {
    WebResource.Builder resource = client.resource(url + "/session?token=" + sessionToken).accept("application/json");
    // PUT on /session; the reply is read as an Account and discarded.
    resource.method("PUT", new GenericType<Account>() {
    });
  }

  boolean checkLocalSession(String sessionToken) {
    try {
      SessionCheckResult sessionCheckResult = this.getLocalSecurityService().checkSession(sessionToken);
      // Any error is printed and reported as an invalid session (false).
      return sessionCheckResult.getValid();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  boolean checkRemoteSession(String sessionToken) {
    WebResource.Builder resource = client.resource(url + "/session?token=" + sessionToken).accept("application/json");
    SessionCheckResult sessionCheckResult = resource.method("GET", new GenericType<SessionCheckResult>() {
    });
    return sessionCheckResult.getValid();
  }

  Account getLocalAccount(String username) {
    Account account = null;
    try {
      // Asks for the session account with a null token; the name check below accepts it only if it
      // matches, ignoring case, so a request for "Bob" accepts "bob".
      account = this.getLocalSecurityService().getSessionAccount(null);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // the current user's account, only when it is the one asked for
    return account != null && account.getUserName().equalsIgnoreCase(username) ? account : null;
  }

  Account getRemoteAccount(String username) {
    Account account = null;
    try {
      // Errors are printed and give null, which getAccount returns as no account rather than
      // throwing.
      account = this.getRemoteSessionAccount(null);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return account;
  }

  Account getLocalUnauthenticatedAccount(String username) {
    Account account = null;
    try {
      account = this.getLocalSecurityService().getAccount(username);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return account;
  }

  Account getRemoteUnauthenticatedAccount(String username) {
    // The user name becomes a path segment: GET /account/{username}.
    WebResource.Builder resource = client.resource(url + "/account/" + username).accept("application/json");
    Account account = resource.method("GET", new GenericType<Account>() {
    });
    return account;
  }

  void logoutRemote(String sessionToken) {
    if (sessionToken != null) {
      // With a token only that session is ended; without one, /logout is called bare.
      WebResource resource = client.resource(url + "/logout?token=" + sessionToken);
      resource.method("DELETE");
    } else {
      WebResource resource = client.resource(url + "/logout");
      resource.method("DELETE");
    }
  }

  void logoutLocal(String sessionToken) {
    // Ignores the token and logs out the current Shiro subject.
    SecurityUtils.getSubject().logout();
  }

  SecurityService getLocalSecurityService() {
    SecurityService securityService = null;
    try {
      InitialContext context = new InitialContext();
      // A new InitialContext is built on each call; a failed lookup prints and returns null, which
      // the local helpers then turn into null or false.
      securityService = (SecurityService) context.lookup(securityServiceJndi);
    } catch (NamingException e) {
      e.printStackTrace();
    }
    return securityService;
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    // The system property takes precedence over the url property, and its trailing "/" is dropped
    // so appending "/qsystem/rest/security" gives no double slash.
    String aaaRestUrl = System.getProperty("aaaRestUrl", null);
    if (aaaRestUrl != null) {
      aaaRestUrl = aaaRestUrl.trim();
      if (aaaRestUrl.endsWith("/"))
        aaaRestUrl = aaaRestUrl.substring(0, aaaRestUrl.length() - 1);

      createRestClient(aaaRestUrl);
    } else if (url != null) {
      createRestClient(url);
    }
  }

  private void createRestClient(String url) throws MalformedURLException {
    // The url field now holds the full base that the remote helpers append their paths to;
    // connects time out after 5000 ms.
    this.url = url.concat(baseContext);
    ClientConfig clientConfig = new DefaultClientConfig();
    clientConfig.getFeatures().put("com.sun.jersey.api.json.POJOMappingFeature", Boolean.TRUE);
    client = Client.create(clientConfig);
    client.setFollowRedirects(true);
    client.setConnectTimeout(5000);
    this.isLocal = false;
  }

  void updateCache(String key, Account account) {
    // Stores the account with its store time in milliseconds.
    cache.put(key, new Object[] { account, System.currentTimeMillis() });
  }

  Account getFromCache(String key) {
    Account account = null;
    Object[] entry = cache.get(key);
    if (entry != null) {
      // An entry older than evictTimeMillis is removed and treated as a miss; with the default
      // 7000 ms, an entry stored at t and read at t+7001 is a miss.
      long start = (Long) entry[1];
      if (System.currentTimeMillis() - start > this.evictTimeMillis)
        cache.remove(key);
      else
        account = (Account) entry[0];
    }
    return account;
  }

  public void setEvictTimeMillis(long evictTimeMillis) {
    this.evictTimeMillis = evictTimeMillis;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setSecurityServiceJndi(String securityServiceJndi) {
    this.securityServiceJndi = securityServiceJndi;
  }

  /**
   * Each value is a two-element array holding the account and a Long store time.
   */
  private Map<String, Object[]> cache = Collections.synchronizedMap(new HashMap<String, Object[]>());
  private long evictTimeMillis = 7000l;
  /**
   * True until createRestClient switches the bean to remote mode.
   */
  private Boolean isLocal = true;
  private String url;
  private String baseContext = "/qsystem/rest/security";
  private String securityServiceJndi = "java:global/qSystem/qp-central-core-ejb/SecurityServiceBean";

}
