/* Stand-in for the OLAP engine's schema reader: members of a level. */
package mondrian.olap;

import java.util.ArrayList;
import java.util.List;

public class SchemaReader {

  public List<Member> getLevelMembers(Level level, boolean includeCalculated) {
    return level == null ? new ArrayList<Member>() : level.getMembers();
  }
}
