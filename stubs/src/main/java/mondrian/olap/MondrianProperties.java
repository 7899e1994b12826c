/* Stand-in for the OLAP engine's properties: LocalePropFile, read from the system property of that name. */
package mondrian.olap;

public class MondrianProperties {

  private static final MondrianProperties INSTANCE = new MondrianProperties();

  public final StringProperty LocalePropFile = new StringProperty("mondrian.rolap.localePropFile");

  public static MondrianProperties instance() {
    return INSTANCE;
  }

  public static class StringProperty {
    private final String path;

    StringProperty(String path) {
      this.path = path;
    }

    public String get() {
      return System.getProperty(path);
    }
  }
}
