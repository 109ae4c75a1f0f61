package lib.com.sp.common.utils;

import lib.com.sp.common.lang.LocaleResources;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 *	General utility library
 * 
 */
public final class GeneralUtils {
	/**
	 * used with sorting method
	 */
	private static boolean ascending = true;

	/**
	 * @param phoneNumber phone number to be checked
	 * @param res resources holding the country ids
	 * @return true if the number starts with any of the country ids
	 */
	public static boolean startsWithAny(String phoneNumber, LocaleResources res) 
	{
		for (int i=0; i<res.getCountryCount(); i++) {
			// Country ids are compared as decimal text, so a number with a leading "+" never
			// matches; strip it first.
			if (phoneNumber.trim().startsWith( String.valueOf(res.getCountryId(i))) ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Sort a vector of objects. Currently applicable to a vector of Person objects only 
	 * 
	 * @param list a vector to sort
	 * @param ascending sort in ascending order if true, otherwise sort in descending order
	 */
	public static void sort(Vector list, boolean ascending) {
		// The sort order is held in a static field, so concurrent sorts with different orders
		// interfere.
		GeneralUtils.ascending = ascending;
		Object[] input = new Object[list.size()];
		Object[] array = new Object[list.size()];
		list.copyInto(input);
		System.arraycopy(input, 0, array, 0, input.length);
		// Both arrays start as copies of the list; the sorted result ends up in array, which is
		// then written back in place.
		mergeSort(input, array, 0, array.length, 0);
		for (int i=0; i<array.length; i++) {
			list.setElementAt(array[i], i);
		}
	}
	
	/**
	 * Merge sort a vector of objects. Currently applicable to a vector of Person objects only 
	 * 
	 * @param src source array
	 * @param dest destination array
	 * @param low first index of the range
	 * @param high index after the range
	 * @param off offset of the range in src
	 */
	private static void mergeSort(Object[] src, Object[] dest, int low, int high, int off) {
		int length = high - low;
		
		// Insertion sort on smallest arrays
		if (length < 7) {
			// Runs of fewer than 7 elements are insertion sorted in dest directly.
			for (int i=low; i<high; i++)
				for (int j=i; j>low && (compareItems(dest[j-1], dest[j]) > 0); j--)
					swap(dest, j, j-1);
			return;
		}
			
		// Recursively sort halves of dest into src
		int destLow  = low;
		int destHigh = high;
		low  += off;
		high += off;
		// low and high are shifted by off into src coordinates while destLow and destHigh keep the
		// dest range.
		int mid = (low + high) >> 1;
		mergeSort(dest, src, low, mid, -off);
		mergeSort(dest, src, mid, high, -off);
		
		// If list is already sorted, just copy from src to dest. This is an
		// optimization that results in faster sorts for nearly ordered lists.
		if (compareItems(src[mid-1], src[mid]) <= 0) {
			System.arraycopy(src, low, dest, destLow, length);
			return;
		}
		           	      
		// Merge sorted halves (now in src) into dest
		for(int i = destLow, p = low, q = mid; i < destHigh; i++) {
			// Taking from the left half on ties keeps the sort stable.
			if (q>=high || p<mid && (compareItems(src[p], src[q]) <= 0))
				dest[i] = src[p++];
			else
				dest[i] = src[q++];
		}
	}

	/**
	 * Compare two objects. Currently applicable to a vector of Person objects only 
	 * 
	 * @param o1 first object
	 * @param o2 second object
	 * 
	 * @return the comparison of the first names, or 0 for other objects
	 */
	private static int compareItems(Object o1, Object o2) {
		// Any pair that is not two Person objects compares equal, so such elements keep their
		// relative order.
		if(o1 instanceof com.sp.app.sobjects.Person && o2 instanceof com.sp.app.sobjects.Person) {
			if(ascending) {
				return ((com.sp.app.sobjects.Person)o1).getFirstName().compareTo(((com.sp.app.sobjects.Person)o2).getFirstName());
			} else {
				return -((com.sp.app.sobjects.Person)o1).getFirstName().compareTo(((com.sp.app.sobjects.Person)o2).getFirstName());
			}
		} else {
			return 0;
		}
	}

	/**
	 * Swap two elements in an object array
	 * 
	 * @param x the array
	 * @param a first index
	 * @param b second index
	 */
	private static void swap(Object x[], int a, int b) {
		Object t = x[a];
		x[a] = x[b];
		x[b] = t;
	}

	public static int toAngleUnits(float value){
		// Multiplies by 3600 then divides by 1000 with integer truncation, e.g. 1.5 gives 5400
		// then 5.
		int r = (int)(value*3600f);
		return r/1000;
	}
	
	public static String nullToEmpty(String input){
		// Strings that only begin with "NULL" or "NaN", such as "NULLABLE", also become empty.
		if (input==null || input.length()==0 || input.startsWith("NULL") || input.startsWith("NaN"))
			return "";
		else 
			return input;
	}
	
	public static String stripPlus( String phoneNumber ) {
		if (phoneNumber.trim().startsWith( "+" )) {
		    return phoneNumber.trim().substring( 1 );
		} else {
		    return phoneNumber.trim();
		}
	}
	
	public static boolean isPhoneNumber(String input)
	{
		try {
			// Requires more than 5 characters after trimming, so "12345" is rejected and "123456"
			// passes.
			if ( input != null && input.trim().length()>5 ) {
				if ( isNumeric( input.trim() ) ) {
					return true;
				}
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}
	
	/*
	 * Does not contain suspect character sequences
	 */
	public static boolean isSafeText(String input){

		try
		{
			// Returns false for a null input because the resulting exception is caught.
			if (input.indexOf("$")>-1) return false;

			if (input.indexOf("#")>-1) return false;

			if (input.indexOf(";")>-1) return false;

			if (input.indexOf("|")>-1) return false;

			if (input.indexOf(":")>-1) return false;

			if (input.indexOf("&")>-1) return false;

			return true;
			
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Check a given string for correct e-mail syntax
	 * 
	 * @param mail an input string
	 * @return <code>true</code> if the string corresponds to e-mail syntax
	 */
	public static boolean isEmailAddress(String mail){
		try
		{
			if (mail==null || mail.equals("") || mail.length()<6) return false;
			
			//letters,digits,. - _ @
			for (int i=0; i<mail.length(); i++) {
			  char c = mail.toCharArray()[i];
			
			  // Character ranges allow digits, uppercase and lowercase letters, '@', '_', '.', and
			  // '-', though the backquote and characters between are also let through.
			  if ( (c<'0' && c !='.' ) && c!='-') return false;
			  if ( c>'9' && c<'@') return false;
			  if ( c>'Z' && c<'_') return false;
			  if ( ((c=='\'') || c>'z') ) return false;
			  if ( c=='.' && i==0 ) return false;
			  if ( c=='.' && i==mail.length()-1 ) return false;
			  // Rejects a dot directly before or after '@'; the earlier checks stop the index from
			  // going out of range at either end.
			  if ( c=='.' && (mail.toCharArray()[i-1]=='@'||mail.toCharArray()[i+1]=='@') ) 
			  	return false;
			}
			
			//no spaces
			if (mail.indexOf(" ")>-1) return false;
			
			//@-pos is less than the last dot position
			if ( mail.indexOf("@") > mail.lastIndexOf('.')) return false;
			
			//has @
			if ( mail.indexOf("@")<0) return false;
			
			return true;
			
		} catch (Exception e) {
			return false;
		}
	}
	
	
	public static String padToTwoDigits(String input){
		if (input.trim().length()==1) return ("0" + input.trim());
		else return input.trim();
	}
	
	/**
	 * 
	 * @param input input value to check
	 * @return <code>true</code> if numeric
	 */
	private static boolean isNumeric(String input){
		try
		{
			// A leading zero makes the input non-numeric, so "0123456" is not treated as a phone
			// number.
			if (input.startsWith("0")) return false;
			int offset = input.startsWith("+") ? 1 : 0;
			// Only one leading '+' is skipped, and the rest must fit in a long.
			Long.parseLong(input.substring(offset));
		}
		catch (Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Splits a string by given delimiter
	 * 
	 * @param text a string to split
	 * @param delimiter a delimiter
	 * @return a string array
	 */
	public static String[]split(String text, String delimiter){
	    Vector result = new Vector();
	    // Empty pieces are kept, e.g. "a,,b" with "," yields "a", "", "b", and the result always
	    // has at least one element.
	    int p = text.indexOf(delimiter);
	    while (p >= 0) {
	        result.addElement(text.substring(0,p));
	        text = text.substring(p+delimiter.length());
	        p = text.indexOf(delimiter);
	    }
	    result.addElement(text);
	    
	    String [] retVal = new String[result.size()];
	    if (result.size() > 0) {
	        for (int i=0; i<result.size(); i++) {
	            retVal[i] = (String)result.elementAt(i);
	        }
	    }
	    return retVal;
	}


	public static short parseShortOrDefault(String input, short defaultValue){
		short output = defaultValue;
		if(input!=null){
			try{
				output = Short.parseShort(input);
			} catch (NumberFormatException nfe){
				output = defaultValue;
			}
		}
		return output;
	}


	public static double parseDoubleOrDefault(String input, double defaultValue){
		double output = defaultValue;
		if(input!=null){
			try {
				output = Double.parseDouble(input);
			} catch (NumberFormatException nfe){
				output = defaultValue;
			}
		}
		return output;
	}

	public static float parseFloatOrDefault(String input, float defaultValue){
		float output = defaultValue;
		if(input!=null){
			try {
				output = Float.parseFloat(input);
			} catch (NumberFormatException nfe){
				output = defaultValue;
			}
		}
		return output;
	}

	public static String formatNow() {
        return GeneralUtils.formatDateTime(new Date().getTime());
	}
	
	public static String formatTime(long time) {
        // Equivalent to formatDateTime(time), since the Date round trip returns the same
        // millisecond value.
        return GeneralUtils.formatDateTime(new Date(time).getTime());
	}
	
	public static String formatDateTime(long time) {
		// Get a calendar set to the given time
		Calendar now = Calendar.getInstance();
		now.setTime(new Date(time));
		
		return formatCalendarDate(now);
	}
	
	private static String formatCalendarDate(Calendar now) {

		String year = String.valueOf(now.get(Calendar.YEAR));
		String month = String.valueOf(now.get(Calendar.MONTH)+1);
		if (month.length() == 1) month = "0" + month; 
		String date = String.valueOf(now.get(Calendar.DATE));
		if (date.length() == 1) date = "0" + date; 
		String hour = String.valueOf(now.get(Calendar.HOUR_OF_DAY));
		if (hour.length() == 1) hour = "0" + hour; 
		String min = String.valueOf(now.get(Calendar.MINUTE));
		if (min.length() == 1) min = "0" + min; 
				
		// Output is "HH:mm dd-MM-yyyy", for example "09:05 03-07-2010".
		return (hour + ":" + min + " " + date + "-" + month + "-" + year);
	}
	
	public static String formatDateTimeFull(long time) {
		// Get a calendar set to the given time
		Calendar now = Calendar.getInstance();
		now.setTime(new Date(time));
		
		return formatDateTimeFields(now);
	}
	
	private static String formatDateTimeFields(Calendar now) {

		String year = String.valueOf(now.get(Calendar.YEAR));
		String month = String.valueOf(now.get(Calendar.MONTH)+1);
		if (month.length() == 1) month = "0" + month; 
		String date = String.valueOf(now.get(Calendar.DATE));
		if (date.length() == 1) date = "0" + date; 
		String hour = String.valueOf(now.get(Calendar.HOUR_OF_DAY));
		if (hour.length() == 1) hour = "0" + hour; 
		String min = String.valueOf(now.get(Calendar.MINUTE));
		if (min.length() == 1) min = "0" + min; 
		// The seconds are computed but not included in the returned string.
		String sec = String.valueOf(now.get(Calendar.SECOND));
		if (sec.length() == 1) sec = "0" + sec; 
				
		return (hour + ":" + min + " " + date + "-" + month + "-" + year);
	}
	/**
	 * Format the current time of day into a time String
	 * 
	 * @param seconds boolean flag indicating if seconds should be shown or not. 
	 * if true seconds will be shown, if false seconds will not be shown.
	 * @return formatted time
	 */
	public static String formatCurrentTime(boolean seconds) {
		return formatTimeOf(System.currentTimeMillis(), seconds);
	}
	
	private static String formatTimeOf(long millis, boolean seconds) {
		return formatTimeOfDate(new Date(millis), seconds);
	}

	private static String formatTimeOfDate(Date date, boolean seconds) {
		// Get a calendar set to the given date
		Calendar now = Calendar.getInstance();
		now.setTime(date);
		return formatClockTime(now, seconds);
	}
	
	private static String formatClockTime(Calendar now, boolean seconds) {
		String result, hours, minutes;

		hours = Integer.toString(now.get(Calendar.HOUR_OF_DAY));
		if (hours.length() == 1) {
			hours = '0' + hours;
		}
		minutes = Integer.toString(now.get(Calendar.MINUTE));
		if (minutes.length() == 1) {
			minutes = '0' + minutes;
		}
		if (seconds) {
			String secs = Integer.toString(now.get(Calendar.SECOND));
			if (secs.length() == 1) {
				secs = '0' + secs;
			}
			result = hours + ":" + minutes + ":" + secs;
		} else {
			result = hours + ":" + minutes;
		}
		return result;
	}

	public static String formatDuration(long duration) {
		// The cast applies to duration before dividing, so values above the int range wrap around.
		int hh = (int) duration / 3600000;
		int mm = (int) duration / 60000 - hh * 60;
		// For 3725000 ms this gives hh 1, mm 2, ss 5, formatted as "01:02:05".
		int ss = (int) duration / 1000 - (hh * 3600 + mm * 60);
		
		String tempTime = "";
		tempTime = tempTime + padNumber(hh) + ":";
		tempTime = tempTime + padNumber(mm) + ":";
		tempTime = tempTime + padNumber(ss);
		
		return new String(tempTime);
	}
	
	/*
	 * pads a 1-digit number with zero
	 * @param i
	 */
	private static String padNumber(int i) {
		// Negative values are not padded, and values of 100 or more keep all their digits.
		if (i < 10) {
			return new String("0" + Integer.toString(i));
		} else {
			return new String(Integer.toString(i));
		}
	}
	
}
