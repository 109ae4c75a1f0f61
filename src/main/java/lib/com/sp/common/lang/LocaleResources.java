/*
 * Loads localized text for one language code from UTF-8 resources on the class path. loadResources
 * fills the message table and the parallel country arrays synchronously, and loadUserAgent reads a
 * user agent name and value on a background thread. Each resource is split on "@", and the first
 * token starting with the language code marks the entry, so "en" also matches a tag such as
 * "en-GB". Getters that index messages or the country arrays need loadResources to have run first.
 */
package lib.com.sp.common.lang;

import java.io.DataInputStream;
import java.io.InputStream;

import lib.com.sp.common.utils.DelimiterTokenizer;

public class LocaleResources implements MultiTapKeys {
    private String languageName = "English";
    private String languageCode = "en";

    /**
     * Eleven labels: one per key in the order 2 to 9, 0, 1, then one string holding all the
     * punctuation; getKeyTable returns it for any mode other than 0.
     */
    public static final String[] keyLabels =
	{"2","3","4","5","6","7","8","9","0","1",".?!,@&:;-()+-*/\\[]= "};

    /**
     * Indexed by message id and sized by the count in the first token of the messages resource;
     * getActivationText and getGoodbyeText read ids 283 and 284, so that count must exceed 284.
     */
    public String[] messages;
    public String uaName = null;
    public String uaValue = null;

    public String[] countryCodes;
    public String[] countryNames;
    public int[] countryIds;        

    public String defaultCountry = null;

    /**
     * Linear scan returning the first matching index, or -1; with ids {44, 972}, indexOfCode(972)
     * gives 1.
     */
    public final int indexOfCode(int countryId) {
	int idx=-1;
	for (int i=0;i<countryIds.length;i++) {
	    if (countryIds[i]==countryId) {
		idx = i;
		break;
	    }
	}
	
	return idx;
    }

    public final String getDefaultCountry() {
	return defaultCountry;
    }

    public final int getCountryCount() {
	return countryNames.length;
    }

    /**
     * Returns at once, and the thread later fills uaName and uaValue from the two tokens after the
     * language tag. Until it ends, or when no tag matches or reading fails, the getters return the
     * previous values, null at first.
     */
    public final void loadUserAgent() {
	Thread runMe = new Thread() {
		public void run() {
		    try {
			// Absolute resource path, resolved from the jar root.
			InputStream is = LocaleResources.class
			    .getResourceAsStream("/ua.en");
			
			// skip(3) drops the 3-byte UTF-8 byte order mark before the buffer is sized, and
			// readFully fills it however the stream splits its reads.
			is.skip(3);
			byte[] b = new byte[is.available()];
			new DataInputStream(is).readFully(b);
			is.close();
			
			DelimiterTokenizer dt = new DelimiterTokenizer(
			    new String(b, "UTF-8"), "@");
			
			while (dt.hasMoreElements()) {
			    String nline = dt.nextToken();
			    
			    if (nline.startsWith(languageCode)) {
				uaName    = dt.nextToken();
				uaValue   = dt.nextToken();
				
				break;
			    }
			}			
		    } catch (Exception wtf) {
			wtf.printStackTrace();
		    }
		}
	    };
	
	runMe.start();
    }

    public final String getUaName() {
	return uaName;
    }

    public final String getUaValue() {
	return uaValue;
    }

    /**
     * Drops the user agent texts; loadUserAgent reads them again.
     */
    public final void clearCache() {
	uaName = null;
	uaValue = null;
    }

    /**
     * Messages and countries sit in separate try blocks, so a failure in the messages resource
     * still lets the country list load.
     */
    public final void loadResources() {
	// Load messages first.
	int k = 0;
	// Kept outside the try so the catch can print the entry index and text where parsing stopped.
	String line="";
	try { 

	    InputStream is = LocaleResources.class
		.getResourceAsStream("/messages.en");
	    
	    is.skip(3);
	    byte[] b = new byte[is.available()];
	    new DataInputStream(is).readFully(b);
	    is.close();
	    
	    DelimiterTokenizer dt = new DelimiterTokenizer(
		new String(b, "UTF-8"), "@");
	    
	    String countToken = dt.nextToken();
	    
	    int count = Integer.valueOf(countToken.trim());
	    messages = new String[count];
	    
	    while (dt.hasMoreElements()) {
		String nline = dt.nextToken();
		
		if (nline.startsWith(languageCode)) {
		    DelimiterTokenizer dt0 = new DelimiterTokenizer(
			dt.nextToken(), ";");
		    
		    // Expects exactly count ";"-separated entries of the form id:text. Blank entries leave
		    // messages[i] null, and text is everything after the first colon.
		    for (int i=0;i<count;i++) {
			k = i;
			line = dt0.nextToken();
			
			// With no colon, indexOf gives -1 and the whole entry is kept, so "12:Hello" and
			// "Hello" both yield "Hello". The id before the colon is not checked, because position
			// i picks the slot.
			if (line.trim().length()>0)
			    messages[i] = line.substring(line.indexOf(":")+1);
		    }
		    
		    break;
		}
	    } 
	} catch (Exception wtf) { 
	    System.out.println("LoadMessages(k)->"+k);
	    System.out.println("LoadMessages(line)->"+line);	    
	    wtf.printStackTrace(); 
	}

	// Now the countries
	try { 

	    InputStream is = LocaleResources.class
		.getResourceAsStream("/country.en");

	    is.skip(3);
	    byte[] b = new byte[is.available()];
	    new DataInputStream(is).readFully(b); // read characters
	    is.close();

	    DelimiterTokenizer dt = new DelimiterTokenizer(
		new String(b, "UTF-8"), "@");
	    
	    String countToken = dt.nextToken();
	    int count = Integer.valueOf(countToken.trim());
	    countryNames = new String[count];
	    countryCodes = new String[count];
	    countryIds = new int[count];	    

	    while(dt.hasMoreElements()) {
		String nline = dt.nextToken();
		if (nline.startsWith(languageCode)) {
		    DelimiterTokenizer dt0 = new DelimiterTokenizer(
			dt.nextToken(), ";");
		    
		    // Each entry reads code$name$id, and a fourth field is read only on entry 0, where it
		    // becomes defaultCountry untrimmed; "c$n$7$d" gives code "c", name "n", id 7. A bad id
		    // or too few entries throws into the catch, leaving later slots unset.
		    for (int i=0;i<count;i++) {
			nline = dt0.nextToken();
			DelimiterTokenizer dt1 = new DelimiterTokenizer(nline, "$");
			countryCodes[i] = dt1.nextToken().trim();
			countryNames[i] = dt1.nextToken().trim();			
			countryIds[i] = Integer.valueOf(dt1.nextToken().trim());
			if (i==0) {
			    defaultCountry = dt1.nextToken();
			}
		    }
		    
		    break;
		}
	    }
	} catch (Exception wtf) { wtf.printStackTrace(); }
    }

    public final String getCountryName(int idx) {
	return countryNames[idx];
    }

    public final int getCountryId(int idx) {
	return countryIds[idx];
    }

    public final String getCountryCode(int idx) {
	return countryCodes[idx];
    }

    public LocaleResources(String lCode, String lName, byte lStatus) {
	languageName = lName;
	languageCode = lCode;	
    }

    // 1 for right-to-left (Hebrew), 0 otherwise.
    public final byte getDirection() {
	if (languageCode.startsWith("he"))
	    return 1;
	
	return 0;
    }

    public final String getLanguageName() { 
	return languageName; 
    }

    public final String getLanguageCode() { 
	return languageCode; 
    }

    public final String getMessage(int id) {
	return messages[id];
    }

    // Shown once the phone number is verified, before the personal details.
    public final String getActivationText() {
	return messages[283];
    }

    // Shown when the map is left.
    public final String getGoodbyeText() {
	return messages[284];
    }
    
    // Mode 0 selects the multi-tap table.
    public final String[] getKeyTable(byte mode) {
	if (mode==0) {
	    return MultiTapKeys.multiTapTable;
	}
	
	return keyLabels;
    }
    
    public final String identity(String a) {
	return a;
    }

}
