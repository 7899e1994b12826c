/* Stand-in for the QP central sign-in service: answers for the users the Shiro security manager of
   the current request has authenticated. A session token is the id of the user's Shiro session;
   the account's modules are the user's roles and its branches the targets of its permissions. */
package stubs.qp;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.session.InvalidSessionException;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.DefaultSubjectContext;

import com.raltarel.qp.core.aaa.SecurityService;
import com.raltarel.qp.core.aaa.dto.Account;
import com.raltarel.qp.core.aaa.dto.SessionCheckResult;
import com.raltarel.qp.core.aaa.util.SecurityUtil;

public class CentralSecurityService implements SecurityService {

  /** The session of the token, or null when there is none or it ended. */
  private static Session session(String sessionId) {
    try {
      Session session = SecurityUtil.getSession(sessionId);
      return session != null && session.getAttribute(DefaultSubjectContext.PRINCIPALS_SESSION_KEY) != null ? session : null;
    } catch (InvalidSessionException e) {
      return null;
    }
  }

  /** The account of the current user for a null id, else of the session's user. */
  public Account getSessionAccount(String sessionId) {
    if (sessionId == null) {
      Subject subject = SecurityUtils.getSubject();
      return subject.isAuthenticated() ? account(subject.getPrincipals(), subject.getSession()) : null;
    }
    Session session = session(sessionId);
    return session == null ? null
        : account((PrincipalCollection) session.getAttribute(DefaultSubjectContext.PRINCIPALS_SESSION_KEY), session);
  }

  /** The account of the current user, who has just been authenticated as that user. */
  public Account login(String username) {
    Account account = getSessionAccount(null);
    return account != null && account.getUserName().equals(username) ? account : null;
  }

  public void logout(String sessionId) {
    Session session = sessionId == null ? null : session(sessionId);
    if (session != null) {
      session.stop();
    } else if (sessionId == null) {
      SecurityUtils.getSubject().logout();
    }
  }

  /** The account of a user the realms know, without a session; null for an unknown user. */
  public Account getAccount(String userName) {
    Realm realm = ((RealmSecurityManager) SecurityUtils.getSecurityManager()).getRealms().iterator().next();
    Account account = account(new SimplePrincipalCollection(userName, realm.getName()), null);
    return account.getModules().isEmpty() ? null : account;
  }

  public void touchSession(String sessionId) {
    Session session = session(sessionId);
    if (session != null) {
      session.touch();
    }
  }

  public SessionCheckResult checkSession(String sessionId) {
    SessionCheckResult result = new SessionCheckResult();
    result.setValid(session(sessionId) != null);
    return result;
  }

  private static Account account(PrincipalCollection principals, Session session) {
    Object principal = principals.getPrimaryPrincipal();
    String userName = principal instanceof PrincipalCollection
        ? ((PrincipalCollection) principal).getPrimaryPrincipal().toString() : principal.toString();
    Account account = new Account(userName, attribute(session, "fn"), attribute(session, "ln"), attribute(session, "lc"));
    if (session != null && session.getAttribute("userid") instanceof Integer) {
      account.setId((Integer) session.getAttribute("userid"));
    }
    if (session != null) {
      account.setDirection(Boolean.TRUE.equals(session.getAttribute("rtl")) ? "RTL" : "LTR");
    }
    Set<String> roles = new HashSet<String>();
    Set<String> permissions = new HashSet<String>();
    Set<Integer> branches = new HashSet<Integer>();
    for (Realm realm : ((RealmSecurityManager) SecurityUtils.getSecurityManager()).getRealms()) {
      AuthorizationInfo info = authorizationInfo(realm, principals);
      if (info != null) {
        add(roles, info.getRoles());
        add(permissions, info.getStringPermissions());
      }
    }
    for (String permission : permissions) {
      String[] parts = permission.split(":");
      for (String branch : parts.length > 2 ? parts[2].split(",") : new String[0]) {
        if (branch.matches("\\d+")) {
          branches.add(Integer.valueOf(branch));
        }
      }
    }
    account.setRoles(roles);
    account.setModules(roles);
    account.setPermissions(permissions);
    account.setBranchIds(branches);
    return account;
  }

  private static String attribute(Session session, String key) {
    Object value = session == null ? null : session.getAttribute(key);
    return value == null ? null : value.toString();
  }

  private static void add(Set<String> to, Collection<String> from) {
    if (from != null) {
      to.addAll(from);
    }
  }

  /** The realm's authorization of the principals, as the realm itself computes it. */
  private static AuthorizationInfo authorizationInfo(Realm realm, PrincipalCollection principals) {
    if (!(realm instanceof AuthorizingRealm)) {
      return null;
    }
    try {
      Method method = AuthorizingRealm.class.getDeclaredMethod("getAuthorizationInfo", PrincipalCollection.class);
      method.setAccessible(true);
      return (AuthorizationInfo) method.invoke(realm, principals);
    } catch (Exception e) {
      return null;
    }
  }
}
