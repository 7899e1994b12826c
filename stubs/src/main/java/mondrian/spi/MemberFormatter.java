/* Stand-in for the OLAP engine's member formatter plug-in interface. */
package mondrian.spi;

import mondrian.olap.Member;

public interface MemberFormatter {
  String formatMember(Member member);
}
