/* Stand-in for the OLAP engine's cell formatter plug-in interface. */
package mondrian.olap;

public interface CellFormatter {
  String formatCell(Object value);
}
