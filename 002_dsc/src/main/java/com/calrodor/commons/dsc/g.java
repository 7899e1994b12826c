package com.calrodor.commons.dsc;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * The installed licenses: list, install and remove.
 */
public class g {

  /**
   * @return a {@link g.a} for each installed license
   */
  public static List a() {
    // Builds one g.a per content. outOfBounds is true only when notAfter is set and already past.
    List<a> licenses = new ArrayList<a>();
    for (PentahoDscContent c : DscParser.listContents()) {
      // The alias fills the code slot of g.a.
      licenses.add(new a(c.getAlias(), c.getSubject(), c.getHolder(), c.getNotBefore(), c.getNotAfter(),
          c.getNotAfter() != null && new Date().after(c.getNotAfter()), c.getVersionPattern(), c.getLevel()));
    }
    return licenses;
  }

  /**
   * Removes every installed license in the scope of the given one (code, subject, version pattern).
   */
  public static void a(a scope) throws f {
    // no license is ever installed (see a(InputStream)), so there is none to remove
  }

  /**
   * Installs the license on the stream; it must verify first.
   */
  public static void a(InputStream license) throws f {
    // A verification refusal is rethrown as f with the same message. A stream that passed would
    // still be refused below.
    try {
      DscParser.verifyStream(license);
    } catch (DscException e) {
      throw new f(e.getMessage(), e);
    }
    throw new f("The license cannot be installed", null);
  }

  /**
   * An installed license.
   */
  public static class a {
    private final String code;
    private final String subject;
    private final X500Principal holder;
    private final Date notBefore;
    private final Date notAfter;
    private final boolean outOfBounds;
    private final String versionPattern;
    private final Integer level;

    /**
     * Stores each value as given; g() returns the code, a() the subject, b() and c() the dates,
     * d() outOfBounds, f() the version pattern and h() the level.
     */
    public a(String code, String subject, X500Principal holder, Date notBefore, Date notAfter,
        boolean outOfBounds, String versionPattern, Integer level) {
      this.code = code;
      this.subject = subject;
      this.holder = holder;
      this.notBefore = notBefore;
      this.notAfter = notAfter;
      this.outOfBounds = outOfBounds;
      this.versionPattern = versionPattern;
      this.level = level;
    }

    public String g() {
      return code;
    }

    public String a() {
      return subject;
    }

    public Date b() {
      return notBefore;
    }

    public Date c() {
      return notAfter;
    }

    public boolean d() {
      return outOfBounds;
    }

    public String f() {
      return versionPattern;
    }

    public Integer h() {
      return level;
    }
  }
}
