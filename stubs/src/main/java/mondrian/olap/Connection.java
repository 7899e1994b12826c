/* Stand-in for the OLAP engine's connection: schema, role and locale. */
package mondrian.olap;

import java.util.Locale;

/**
 * A class here; in Mondrian, Connection is an interface.
 */
public class Connection {

  private final Schema schema;
  private Role role;
  private Locale locale = Locale.getDefault();

  public Connection(Schema schema) {
    this.schema = schema;
  }

  public Schema getSchema() {
    return schema;
  }

  public Role getRole() {
    return role;
  }

  public void setRole(Role role) {
    this.role = role;
  }

  public Locale getLocale() {
    return locale;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }
}
