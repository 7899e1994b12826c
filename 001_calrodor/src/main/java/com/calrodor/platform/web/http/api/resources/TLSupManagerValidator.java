package com.calrodor.platform.web.http.api.resources;

import com.calrodor.commons.dsc.f;
import com.calrodor.commons.dsc.j;
import com.calrodor.commons.dsc.params.PParam;
import com.calrodor.messages.ProMessages;

import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.security.SecurityHelper;
import org.pentaho.platform.plugin.services.pluginmgr.IAdminContentConditionalLogic;

/**
 * This implementation decides on the admin content state from the license check, the
 * administrator rights of the current session and a pending redirect.
 * 
 * 
 * @see org.pentaho.platform.plugin.services.pluginmgr.IAdminContentConditionalLogic
 */
public class TLSupManagerValidator implements IAdminContentConditionalLogic {

  /**
   * Returns 0, 1 or 2 from three inputs: whether the license check failed, whether the session is
   * an administrator, and whether a redirect is pending.
   */
  public int validate() {

      boolean invalid = false;

      try {

          // This call signals failure only by throwing f. A normal return leaves invalid false.
          j.a(new PParam(ProMessages.BUNDLE_REF_NAME));

      } catch (f e) {

          invalid = true;
      }

      IPentahoSession session = PentahoSessionHolder.getSession();
    boolean isAdmin = SecurityHelper.getInstance().isPentahoAdministrator( session );
    boolean redirecting = session.getAttribute("redirect") != null;
    // The redirect attribute is removed on the first check, so it affects only one call.
    if (redirecting) session.removeAttribute("redirect");

      // 0: admin with a failed check or a redirect, 2: non-admin with a failed check, 1: otherwise
      return (isAdmin && (invalid || redirecting) ? 0
          : (isAdmin? 1 : (invalid?2:1)));

  }
}
