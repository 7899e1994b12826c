package com.raltarel.pentaho.extensions.mondrian;

import java.math.BigDecimal;

import mondrian.olap.CellFormatter;

/**
 * Renders a seconds count as hours, minutes and seconds; null, non-numeric, NaN or infinite input
 * gives "-".
 */
public class TimeCellFormatter implements CellFormatter {
	/**
	 * Formats time value to the format
	 * HH:MM:SS
	 * WITH ALL FIELDS ALWAYS COMPRISING TWO DIGITS
	 */
    public String formatCell(Object cellValue) {
    	double number = 0;
    	String finalValue = "00:00:00";
    	if (cellValue == null) {
    		return "-";
    	}
        try {
        	// try to parse with standard parser
        	number = Double.parseDouble(cellValue.toString()); 
            if (Double.isNaN(number) || Double.isInfinite(number)) {
                return "-";
            }
            
        } catch (NumberFormatException ex) {
            return "-";
        }
        double numberAux = number;
        double hour = numberAux / 3600;
        // Whole hours are taken by truncating toward zero, e.g. 3725 gives 1 hour and leaves 125
        // seconds.
        numberAux = numberAux - (BigDecimal.valueOf(hour).toBigInteger().doubleValue()) * 3600; // subtracts number of seconds equivalent to number of hours
        // 125 seconds gives 2 minutes, leaving 5 seconds, so 3725 prints as 01:02:05.
        int minutes = (int)numberAux / 60;
        numberAux = numberAux - 60 * minutes;
        //TO PUT IT INT HOUR:MINUTE:SECOND FORMAT WITH ALL FIELDS OCCUPIED BY TWO DIGITS
        if (hour<10) {
        	finalValue = "0" + (BigDecimal.valueOf(hour).toBigInteger()).toString();
        }
        else {
        	finalValue = (BigDecimal.valueOf(hour).toBigInteger()).toString();
        }
        
        if (minutes < 10) {
        	finalValue = finalValue + ":" + "0" + minutes;
        }
        else {
        	finalValue = finalValue + ":" + String.valueOf(minutes);
        }
        
        if (numberAux < 10) {
        	// Fractional seconds are truncated, so 59.9 prints as 59.
        	finalValue = finalValue + ":" + "0" + (int)numberAux;
        }
        else {
        	finalValue = finalValue + ":" + String.valueOf((int)numberAux);
        }
        
        return finalValue;
    }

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
