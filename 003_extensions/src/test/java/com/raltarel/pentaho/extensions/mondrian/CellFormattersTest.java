/*
 * Checks three cell formatters: decimals with two places, seconds shown as hh:mm:ss, and member
 * names translated through a locale property file.
 */
package com.raltarel.pentaho.extensions.mondrian;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import mondrian.olap.Cube;
import mondrian.olap.Hierarchy;
import mondrian.olap.Member;
import mondrian.rolap.RolapSchema;

import org.junit.Test;

public class CellFormattersTest {

	@Test
	public void decimalCellFormatter() {
		DecimalCellFormatter f = new DecimalCellFormatter();
		assertEquals(new java.text.DecimalFormat("#0.00").format(1234.5), f.formatCell(1234.5));
		// A value that is not a number, or null, falls back to zero with two places.
		assertEquals("0.00", f.formatCell("abc"));
		assertEquals("0.00", f.formatCell(null));
	}

	@Test
	public void timeCellFormatter() {
		TimeCellFormatter f = new TimeCellFormatter();
		// 3725 seconds is 1 hour, 2 minutes and 5 seconds, so the result is 01:02:05. Null and
		// infinite values show a dash.
		assertEquals("01:02:05", f.formatCell(3725));
		assertEquals("-", f.formatCell(null));
		assertEquals("-", f.formatCell(Double.POSITIVE_INFINITY));
	}

	@Test
	public void memberLocaleCellFormatterTranslatesTheName() {
		// Points Mondrian at the member translations before the schema and its connection are
		// built. A name with no translation, such as Atlantis, comes back unchanged.
		System.setProperty("mondrian.rolap.localePropFile", "locale.members");
		Hierarchy region = new Hierarchy("Region", "Region");
		RolapSchema schema = new RolapSchema("Locales", new Cube("Sales", region));
		schema.getInternalConnection().setLocale(Locale.FRENCH);
		MemberLocaleCellFormatter f = new MemberLocaleCellFormatter();
		assertEquals("Nord", f.formatMember(new Member("North", region.getLevels()[0], null)));
		assertEquals("Atlantis", f.formatMember(new Member("Atlantis", region.getLevels()[0], null)));
	}
}
