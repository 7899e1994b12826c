/*
 * Formats Mondrian cell values as numbers with two decimals. The fixed text "0.00" is returned
 * when the value is null, cannot be parsed as a double from its toString, or is NaN.
 */
package com.raltarel.pentaho.extensions.mondrian;

import java.text.DecimalFormat;

import mondrian.olap.CellFormatter;

public class DecimalCellFormatter implements CellFormatter {
	private static final String DEFAULT_VALUE = "0.00";
	/**
	 * Keeps at least one integer digit and exactly two fraction digits, with no grouping: 3.14159
	 * gives "3.14", 0.5 gives "0.50", 1234 gives "1234.00".
	 */
	private static final String DEFAULT_FORMAT = "#0.00";

    public String formatCell(Object cellValue) {
    	if (cellValue == null) {
    		return DEFAULT_VALUE;
    	}
    	
        try {
        	// try to parse with standard parser
        	double number = Double.parseDouble(cellValue.toString()); 
            if (Double.isNaN(number)) {
                return DEFAULT_VALUE;
            }
            
            // if successful - format with two decimals using the default locale
            DecimalFormat myFormatter = new DecimalFormat(DEFAULT_FORMAT);
            return myFormatter.format(number);

        } catch (NumberFormatException ex) {
            return DEFAULT_VALUE;
        }
    }

	/**
	 * Every instance hashes to the same constant, which matches equals treating any two instances
	 * of this stateless class as equal.
	 */
	@Override
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		return true;
	}
}
