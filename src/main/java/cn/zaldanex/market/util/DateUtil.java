/*
 * Formats a Date with a caller-supplied SimpleDateFormat pattern, creating a new formatter on each
 * call.
 */
package cn.zaldanex.market.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	public static String date2string(final Date d, final String pattern){
	    final SimpleDateFormat sdf = new SimpleDateFormat(pattern);

	    return sdf.format(d);
	}
	
}
