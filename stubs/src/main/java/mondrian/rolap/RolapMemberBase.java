/* Stand-in for the OLAP engine's relational OLAP member: a member with a key. */
package mondrian.rolap;

import mondrian.olap.Level;
import mondrian.olap.Member;

public class RolapMemberBase extends Member {

  private final Object key;

  public RolapMemberBase(String name, Level level, Member parent, Object key) {
    super(name, level, parent);
    this.key = key;
  }

  public Object getKey() {
    return key;
  }
}
