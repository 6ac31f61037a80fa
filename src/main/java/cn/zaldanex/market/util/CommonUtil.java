/*
 * String and formatting helpers: line-break and ideographic-space normalisation, null-safe
 * trimming, a price fallback, an MD5 hex digest, and formatting for second-based timestamps and
 * byte counts. Parse failures are caught, so the caller gets null or its fallback instead of an
 * exception.
 */
package cn.zaldanex.market.util;

import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.Date;

public class CommonUtil {

	public static String replaceNewLine(String des){
		// "\r\n" is treated as a regex here, but it has no metacharacters, so it matches
		// literally; null passes through unchanged.
		return des != null ? des.replaceAll("\r\n", "\n") : des;
	}
	
	public static String replaceSpace(String des){
		// U+3000 is the ideographic (full-width) space; each one becomes a single ASCII space.
		return des != null ? des.replaceAll("\u3000", " ") : des;
	}
	
	public static String trim(CharSequence cs){
		if(cs == null){
			return "";
		}else{
			return cs.toString().trim();
		}
	}
	
	public static String trim(String cs){
		return cs == null ? "" : cs.trim();
	}
	
	/**
	 * Returns price only when it parses to a number above zero, otherwise the caller's text:
	 * ("12.5","Free") gives "12.5", while ("0","Free") or ("abc","Free") gives "Free".
	 */
	public static final String processPrice(final String price, String text){
		try {
			final double temp = Double.parseDouble(price);
			if(temp > 0){
				text = price;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return text;
	}

	public static final String md5(final String text){
		final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7',
		        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
		String encodingStr = null;
		try {
		    MessageDigest mdTemp = MessageDigest.getInstance("MD5");
		    mdTemp.update(text.getBytes("utf-8"));
		    byte[] md = mdTemp.digest();
		    int j = md.length;
		    char str[] = new char[j * 2];
		    int k = 0;
		    for (int i = 0; i < j; i++){
		        byte byte0 = md[i];
		        // Each byte becomes two hex characters, high nibble first; the mask drops
		        // sign-extended bits, so byte -85 (0xAB) yields 'a' then 'b'.
		        str[k++] = hexDigits[byte0 >>> 4 & 0xf];
		        str[k++] = hexDigits[byte0 & 0xf];
		    }
		    encodingStr = new String(str);
		} catch (Exception e) {
		}
		// Null when text is null or the digest fails, because the exception is swallowed.
		return encodingStr;
	}
	
	public static String formatDate(final String millisecond){
		return formatDate(millisecond, "yyyy-MM-dd");
	}

	public static String formatDate(final String millisecond, final String pattern){
		String result = null;
		try {
			// Input is seconds since the epoch, scaled to milliseconds: "86400" gives 1970-01-02
			// in UTC, shown in the default time zone; non-numeric input gives null.
			result = DateUtil.date2string(new Date(Long.valueOf(millisecond) * 1000L), pattern);
		} catch (Exception e) {
		}
		return result;
	}
	
	public static String formatSize(String byteSize){
		final DecimalFormat df = new DecimalFormat("0.##");
		String result = null;
		try {
			// Bytes to megabytes with up to two decimals: "1572864" gives "1.5M"; non-numeric text
			// or values outside int range give null.
			final float size = Integer.valueOf(byteSize) * 1f / 1024f / 1024f;
			result = df.format(size) + "M";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
}
