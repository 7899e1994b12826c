/* Stand-in for the OLAP engine's access levels: only what the project's roles use. */
package mondrian.olap;

public enum Access {
  NONE, CUSTOM, ALL
}
