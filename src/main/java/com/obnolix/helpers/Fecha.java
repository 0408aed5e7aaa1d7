/*
 * Builds date strings from the device clock: today or today shifted by a number of days as
 * yyyy-MM-dd, or the current moment in a caller-given pattern.
 */
package com.obnolix.helpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Fecha {
	private static SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");

	public static String getSqlDate(){
		return dateformat.format(new Date());
	}

	/**
	 * A negative count moves backward, so -1 gives yesterday's date.
	 */
	public static String getSqlDatePlus( int days ) {
		GregorianCalendar fecha = new GregorianCalendar();
        fecha.add(Calendar.DATE, days);
		return dateformat.format( fecha.getTime() );
	}
	
	public static String format(String formato){
		SimpleDateFormat d = new SimpleDateFormat(formato);
		return d.format((new Date()));
	}
}
