package com.lorsavia.android.HealthDataManagement.util;

import android.content.Context;
import android.net.Uri;
import android.text.Html;

import com.lorsavia.android.HealthDataManagement.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
	
	/**
     * The pattern used to remove any html tag.
     */
    static final Pattern HTML_TAG_PATTERN = Pattern.compile("<[^>]*(>|$)");
    
    static final Pattern EMAIL_PATTERN = Pattern.compile("[\\w\\-\\.\\#\\$\\%\\&\\'\\*\\+\\-\\/\\=\\?\\^\\_\\`\\{\\|\\}\\~]+@([a-z0-9A-Z\\-]+\\.)+[a-zA-Z]{2,6}"); 
    
    /**
     * Wrapper method, simply strips all html tags from the input.
     * A null input yields an empty string.
     */
    public static String stripHtml(String html) {
        if (html != null && html.indexOf('<') >= 0) {
            // The "(>|$)" alternative also removes an unterminated tag at the end: "a<b" becomes
            // "a". Html.fromHtml then decodes entities such as "&amp;".
            html = HTML_TAG_PATTERN.matcher(html).replaceAll("");
        } else if (html == null) {
            html = "";
        }
        return Html.fromHtml(html).toString();
    }

    /**
     * Replaces any character from 0x7f up with the matching numeric entity.
     */
    public static String encodeNumericEntities(String text) {
        StringBuffer sb = new StringBuffer();
        for (char c : text.toCharArray()) {
            // The test is strict, so 0x7f itself is encoded too. It works per UTF-16 char: "é"
            // becomes "&#233;", and a supplementary character yields one entity per surrogate.
            if (c < 0x7f) {
                sb.append(c);
            } else {
                sb.append("&#"+(int)c+";");
            }
        }
        return sb.toString();
    }

    public static String formatDate(String date, Context ctx) {
        // tokens: weekday, day, month, year
        String[] tokens = date.split(" ");
        String weekday = StringUtils.weekdayName(tokens[0], ctx);
        String day = tokens[1];
        String month = StringUtils.monthName(tokens[2], ctx);

        return  weekday + ", " +  month + " " + day + ", " + tokens[3];
    }

    public static String weekdayName(String d, Context ctx) {
        // Matching is exact and case-sensitive; anything else returns the English fallback text.
        if(d.equals("Mon")){
            return ctx.getString(R.string.Mon);
        }
        if(d.equals("Tue")){
            return ctx.getString(R.string.Tue);
        }
        if(d.equals("Wed")){
            return ctx.getString(R.string.Wed);
        }
        if(d.equals("Thu")){
            return ctx.getString(R.string.Thu);
        }
        if(d.equals("Fri")){
            return ctx.getString(R.string.Fri);
        }
        if(d.equals("Sat")){
            return ctx.getString(R.string.Sat);
        }
        if(d.equals("Sun")){
            return ctx.getString(R.string.Sun);
        }
        return "Unknown Weekday";
    }

    public static String monthName(String m, Context ctx) {
        if(m.equals("Jan")){
            return ctx.getString(R.string.Jan);
        }
        if(m.equals("Feb")){
            return ctx.getString(R.string.Feb);
        }
        if(m.equals("Mar")){
            return ctx.getString(R.string.Mar);
        }
        if(m.equals("Apr")){
            return ctx.getString(R.string.Apr);
        }
        if(m.equals("May")){
            return ctx.getString(R.string.May);
        }
        if(m.equals("Jun")){
            return ctx.getString(R.string.Jun);
        }
        if(m.equals("Jul")){
            return ctx.getString(R.string.Jul);
        }
        if(m.equals("Aug")){
            return ctx.getString(R.string.Aug);
        }
        if(m.equals("Sep")){
            return ctx.getString(R.string.Sep);
        }
        if(m.equals("Oct")){
            return ctx.getString(R.string.Oct);
        }
        if(m.equals("Nov")){
            return ctx.getString(R.string.Nov);
        }
        if(m.equals("Dec")){
            return ctx.getString(R.string.Dec);
        }
        return "Unknown Month";
    }

    public static String md5(String toMd5) {
		String tmp = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, so hashes of non-ASCII input depend on
			// it. The method returns null if MD5 is unavailable.
			md.update(toMd5.getBytes());
			byte[] digest = md.digest();
			tmp = new String(toHex(digest));
		} 
		catch (NoSuchAlgorithmException e) {
			// ignore...
		}
		return tmp;
	}

	private static final char[] HEX_DIGITS = { 
		'0', '1', '2', '3','4', '5', '6', '7','8', '9', 'a', 'b',
		'c', 'd', 'e', 'f' 
	};

	public static char[] toHex(byte[] bytes) {
		int nBytes = bytes.length;
		char[] result = new char[2 * nBytes];
		int j = 0;
		for (int i = 0; i < nBytes; i++) {
			// The mask keeps the value in 0..240 after int promotion, so the shift gives an index
			// from 0 to 15. Byte -1 becomes "ff".
			result[j++] = HEX_DIGITS[(0xF0 & bytes[i]) >>> 4];
			result[j++] = HEX_DIGITS[0x0F & bytes[i]];
		}
		return result;
	}
	
	/**
	 * The new parameter goes before any '#' fragment. ("a/b?x=1#top", "k", "v v") gives
	 * "a/b?x=1&k=v%20v#top".
	 */
	public static String appendQueryParam(String url, String key, String value) {
		int queryIndex = url.indexOf('?');
		int fragmentIndex = url.indexOf('#');
		String first = url;
		String second = "";
		if( fragmentIndex != -1 ) {
			first = url.substring(0,fragmentIndex);
			second = url.substring(fragmentIndex);
		}
		String addition = "";
		// A '?' inside the fragment does not start a query.
		if( queryIndex != -1 && (fragmentIndex == -1 || queryIndex < fragmentIndex) ) {
			addition += '&';
		} else {
			addition += '?';
		}
		addition += Uri.encode(key);
		addition += '=';
		addition += Uri.encode(value);
		return first + addition + second;
	}
	
	public static boolean isValidEmail(String email) {
		if( email == null )
			return false;
		String trimmed = email.trim();
		if( trimmed.equals("") )
			return false;
		Matcher matcher = EMAIL_PATTERN.matcher(trimmed);
		// matches() requires the whole trimmed string to fit the pattern.
		return matcher != null && matcher.matches();
	}
	
	/**
	 * Inspects all the strings in order and returns the first one whose length is greater than zero.
	 * @return null if all strings are null or their lengths are zero, 
	 * 				otherwise returns the first non empty string it encounters.
	 */
	public static String firstNonEmpty(String ...strings ) {
		for( String s : strings ) {
			if( s != null && s.length() > 0 ) {
				return s;
			}
		}
		return null;
	}
	
	/**
	 * Returns true if the string is null or its length is zero.
	 */
	public static boolean isEmpty(String string) {
		return string == null || string.length() == 0;
	} 
	
	/**
	 * Replaces a limited number of occurances of search with replacement.
	 * If limit equals zero nothing happens; a negative limit replaces all occurances. <br>
	 * Also, if string is null, or the search string is empty, nothing happens. <br>
	 * If replacement is null, nothing happens.
	 */
	public static String replaceLimited(String string, String search, String replacement, int limit) {
		if( string != null && !isEmpty(search) 
		         && replacement != null
				 && limit != 0 
				 && string.indexOf(search) >= 0 ) {
			StringBuilder builder = new StringBuilder(string.length());
			int i,start = 0;
			while( (i = string.indexOf(search, start)) != -1 ) {
				builder.append(string.substring(start, i)).append(replacement);
				// Scanning resumes after the matched text, so inserted text is never rescanned and
				// overlaps are skipped: replaceAll("aaa", "aa", "b") gives "ba".
				start = i + search.length();
				// A negative limit only moves further from zero, so every occurrence is replaced.
				if( --limit == 0 ) {
					break;
				}
			}
			builder.append(string.substring(start));
			string = builder.toString();
		}
		return string;
	}
	
	/**
	 * Replaces the first occurance of search with replacement.
	 * If string is null, or the search string is empty, nothing happens. <br>
	 * If replacement is null, nothing happens.
	 */
	public static String replaceFirst(String string, String search, String replacement) {
		return replaceLimited(string,search,replacement,1);
	}
	
	/**
	 * Replaces all occurances of search with replacement.
	 * If string is null, or the search string is empty, nothing happens. <br>
	 * If replacement is null, nothing happens.
	 */
	public static String replaceAll(String string, String search, String replacement) {
		return replaceLimited(string,search,replacement,-1);
	}
	
	/**
	 * Returns the string which occurs after the last occurrence of the '/' character before the
	 * query. It does not include any query string parameters.
	 * If URL is null nothing happens.
	 */
	public static String fileNameFromUrl(String URL) {
		if (URL != null) {
			int p = URL.indexOf('?');				
			if (p < 0) p = URL.length();
			// The last '/' before the query, so a '/' inside the query is not taken.
			int k = URL.lastIndexOf('/', p) + 1;
			URL = URL.substring(k,p); 
		}
		return URL;
	}
	
	
}
