/* Stand-in for the OLAP engine's identifier segments. */
package mondrian.olap;

public class Id {

  public enum Quoting {
    QUOTED, UNQUOTED
  }

  public static class NameSegment {
    public final String name;
    public final Quoting quoting;

    public NameSegment(String name, Quoting quoting) {
      this.name = name;
      this.quoting = quoting;
    }
  }
}
