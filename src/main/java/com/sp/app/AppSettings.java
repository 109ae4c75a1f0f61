/*
 * Holds the application's settings as one shared instance: server addresses, registration and
 * session flags, map view, theme, location, country code, recipient lists, language and the user's
 * profile. Getters and setters expose the fields to the rest of the program. saveData and loadData
 * move the fields to and from one record of a record store, as a ';'-separated token list encoded
 * by TextCodec. serialize fixes the token order that loadData reads back, so the two must change
 * together. getInstance creates the instance on its first call; the public static fields are
 * shared without it.
 */
package com.sp.app;

import com.sp.app.forms.alerts.LoggerAlert;
import com.sp.app.sobjects.Person;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import lib.com.sp.common.lang.LocaleResources;
import lib.com.sp.common.location.GeoLocation;
import lib.com.sp.common.storage.RmsStorage;
import lib.com.sp.common.utils.DelimiterTokenizer;
import lib.com.sp.common.utils.GeneralUtils;
import lib.com.sp.common.utils.TextCodec;

public final class AppSettings {
    
    /**
     * Used as the address of each default GeoLocation built here and persisted as token 17, so
     * loadData can replace it for every default location built later.
     */
    public static String   defaultPlaceholder = " ";
    public static LoggerAlert Logger = null;
    
    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static AppSettings instance = null;
    
    public static int maxPlaces = 100;
    public static int maxFriends = 100;
    
    public static boolean debugEnabled = true;
    
    public static int errorCount =0;
       
    public static int lastError = 0;
    
    /**
     * Starts at 0; the constructor ignores its mode argument, so only loadData sets this from the
     * stored record.
     */
    protected byte mode=(byte)0;
    
    protected String phoneNumber=null;
    
    protected MIDlet midlet = null;
    protected Display display = null;
    
    /**
     * Neither serialize nor resetDefaults touches this field, so the value FindMe sets at start-up
     * is the one in use.
     */
    protected String  regGatewayUrl = "http://203.0.113.10/reg-gateway/gateway";
    
    protected String fmServerUrl = "http://203.0.113.10/fm-server/gateway";
    
    protected String gisBrokerUrl = "http://203.0.113.10/gis-broker/gis-broker";
    
    /**
     * Not persisted; FindMe overwrites it with the descriptor value before the SMS connection is
     * opened.
     */
    protected String smsPort="50000"; // default value
    protected boolean registered=false;
    protected boolean ready=false;   // incoming sms port open and ready to receive sms's
    protected boolean sessionActive=false;
    // set when an SMS has been received; not persisted
    protected boolean newSms=false;
    protected String  version="";
    
    protected String  languageCode="en";
    protected String platform = "nokia";
    
    /**
     * The three recipient lists hold the text "NaN" until set, and are saved as tokens 12, 15 and
     * 16.
     */
    protected String findMeRecipients = "NaN";
    protected String selectedUsers = "NaN";
    protected String sosRecipients = "NaN";
        
    // Profile info
    protected Person profile = new Person();
    
    protected String gpsName=".";
    protected String gpsAddress=".";
    
    // auto poll config
    protected byte zoomLevel=8;
    protected byte mapLayer=(byte)0;
    
    protected byte themeIndex = (byte)2;
    
    /**
     * -1 means no country was saved; FindMe then applies its own default through setCountryCode.
     */
    protected int countryCode=-1;
    
    // default path separator 
    protected String pathSeparator = "/";  
        
    // in degrees
    protected GeoLocation location=new GeoLocation(56.9465378, 24.1048495, 0.0F, defaultPlaceholder);
    
    /**
     * Null until FindMe's background loader sets it; setLanguageBundle also copies the bundle's
     * code into languageCode.
     */
    protected LocaleResources languageBundle=null;
    
    public final String getVersion() { return version; }
    
    public final void setVersion(String version) { this.version=version;}
    
    /**
     * Puts the persisted fields back to the same values as their initializers, including a fresh
     * empty Person. regGatewayUrl, smsPort, ready, countryCode, languageCode and the language
     * bundle keep their values, and nothing is stored until saveData runs.
     */
    public final void resetDefaults() {
        
        registered = false;
        
        mode = (byte)0;
        
        zoomLevel=8;
        mapLayer=(byte)0;
        
        sessionActive=false;
        
        gpsName=".";
        gpsAddress=".";
        
        fmServerUrl="http://203.0.113.10/fm-server/gateway";
        
        gisBrokerUrl="http://203.0.113.10/gis-broker/gis-broker";
        
        location= new GeoLocation(56.9465378, 24.1048495, 0.0F, defaultPlaceholder);
        
        // mapping

       themeIndex =(byte)2;
       
       pathSeparator = "/";
        
       findMeRecipients = "NaN";
       selectedUsers = "NaN";
       sosRecipients = "NaN";
       
       profile = new Person();
       
       
    }
    
    public final String getSosRecipients() { return sosRecipients; }
    public final void setSosRecipients(String s) { sosRecipients = s; }
    
    public final String getFindMeRecipients() { return findMeRecipients; }
    
    public final void setFindMeRecipients(String s) { findMeRecipients = s; }
    
    public final void setProfileValue(String encodedValue) {
        
        profile.parseFull(encodedValue);
    }
    
    public final Person getProfile() { return profile; }
    
    public final void setPathSeparator(String sep) { pathSeparator = sep; }
    public final String getPathSeparator() { return pathSeparator; }
    

    public final void setGpsName(String name) { gpsName = name; }
    
    public final byte getThemeIndex() { return themeIndex; }
    public final void setThemeIndex(byte index) { themeIndex = index; }
    
    public final GeoLocation getLocation() { return location;  }
    /**
     * The new location takes over the old one's address, or "NaN" when there was no previous
     * location. For example, a location with address "Main St" replaced by new coordinates leaves
     * the new object with address "Main St".
     */
    public final void setLocation(GeoLocation l) {

        // preserve the address of the previous location
        String address = "NaN";
        if (location != null) {

            address = location.getAddress();
        }
        location = l;

        location.setAddress(address);
    }

    /**
     * Private, so instances come only from getInstance; the mode argument is not stored.
     */
    private AppSettings(MIDlet midlet, int mode) {
        
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        
        profile=new Person();
    }
    
    public final int getCountryCode() { return countryCode; }
    
    /**
     * Replaces the location with a fixed default for the given code on every call, so any earlier
     * location and its address are dropped. Codes not listed get the final default. FindMe calls
     * this only when the code is still -1 after loadData.
     */
    public final void setCountryCode(int countryCode) { 
        
        this.countryCode = countryCode; 
        
        // set default location according to country code
        if (this.countryCode == 972)  { // Israel
            
            location= new GeoLocation(31.7857, 35.2007, 0.0F, defaultPlaceholder);
            
        } else if (this.countryCode == 370) { // Lithuania
            
            location= new GeoLocation(54.6869175, 25.2849181, 0.0F, defaultPlaceholder);
            
        } else if (this.countryCode == 359) { // Bulgaria
            
            location= new GeoLocation(42.6985429, 23.3172470, 0.0F, defaultPlaceholder);
            
        } else if (this.countryCode == 371) { // Latvia
            
           location= new GeoLocation(56.9465378, 24.1048495, 0.0F, defaultPlaceholder);
           
        } else { // default
           
           location= new GeoLocation(48.56024979174329, 7.7783203125, 0.0F, defaultPlaceholder);
        }
    }
    
    public final void setMapView(byte zoom, byte layer) {
        
        zoomLevel = zoom;
        mapLayer = layer;
    }
    
    public final String getGpsName() { return gpsName;  }
    
    public final void setGpsAddress(String address) { gpsAddress = address; }
    public final String getGpsAddress() { return gpsAddress;  }
    
    public final boolean isSessionActive() { return sessionActive; }
    
    public final void setSessionActive(boolean active) { sessionActive = active; }
    
    public final void setNewSms(boolean received) { newSms = received; }
    
    // The persisted mode byte; any value other than 0 starts GPS at start-up.
    public final boolean isAutoStartGps() { return mode != 0; }
    
    // ---- Accessor Methods ----
    
     public final void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }

     public final String getRegGatewayUrl() { return regGatewayUrl;}
     
     public final void setRegGatewayUrl(String url) { regGatewayUrl = url; }
     
     public final LocaleResources getLanguageBundle() { return languageBundle; }
     
     /**
      * Keeping languageCode in step means saveData persists the bundle's language, which FindMe
      * reads on the next start to choose the bundle.
      */
     public final void setLanguageBundle(LocaleResources bundle) { languageBundle = bundle; languageCode = bundle.getLanguageCode(); }
     
     public final byte getZoomLevel() { return zoomLevel; }
     
     public final byte getMapLayer() { return mapLayer; }
     
     public final String getPlatform() { return platform; }
      
     public final void setPlatform(String platform) { this.platform = platform; }
     
     public final boolean isRegistered() { return registered; }

     public final boolean isReady() { return ready; }

    public final void setRegistered(boolean status) { registered = status; }

    public final void setReady(boolean status) { ready = status; }

    public final String getSmsPort() { return smsPort; }
    
    public final void setSmsPort(String portNo) { smsPort=portNo; }
    
    public final void setFmServerUrl(String url) { fmServerUrl = url; }

     public final String getFmServerUrl() { return fmServerUrl; }

     public final String getGisBrokerUrl() { return gisBrokerUrl; }
     
     public final void setGisBrokerUrl(String url) { gisBrokerUrl = url; }

     public final MIDlet getMidlet() { return midlet; }

     public final Display getDisplay() { return display; }
    
     public final void setSelectedUsers(String s) { selectedUsers = s;}
     public final String getSelectedUsers() { return selectedUsers; }
        
    /**
     * Only the first call creates the instance; later calls return it and ignore both arguments.
     */
    public static AppSettings getInstance(MIDlet midlet, int mode) {
        
        if (instance == null) {
            
            instance = new AppSettings(midlet, mode);
        }
        
        return instance;
    }
    
    /**
     * Writes 19 tokens, numbered 0 to 18 in the trailing comments, joined by ';', then
     * TextCodec-encodes the whole string. loadData reads them in the same order, so a new field
     * belongs at the end as an optional token. Fields are appended as they are, so a ';' inside
     * any of them would shift the token positions on load. Booleans become '0' or '1', and a null
     * location becomes "NaN".
     */
    private String serialize() {
        
       StringBuffer stringBuffer = new StringBuffer(350);
       stringBuffer.append(AppSettings.booleanToChar(registered));                   //0
       stringBuffer.append(";").append(mode);                                        //1 
       stringBuffer.append(";").append(zoomLevel);                                //2
       stringBuffer.append(";").append(mapLayer);                                    //3
       stringBuffer.append(";").append(AppSettings.booleanToChar(sessionActive));    //4
       stringBuffer.append(";").append(gpsName);                            //5
       stringBuffer.append(";").append(gpsAddress);                          //6
       stringBuffer.append(";").append(fmServerUrl);                                 //7
       stringBuffer.append(";").append(gisBrokerUrl);                               //8
       stringBuffer.append(";").append((location!=null ? location.serialize() : "NaN")); //9
       stringBuffer.append(";").append(themeIndex);                                     //10
       stringBuffer.append(";").append(profile.serialize());                                //11
       stringBuffer.append(";").append(findMeRecipients);                                //12
       stringBuffer.append(";").append(countryCode);                                 //13
       stringBuffer.append(";").append(pathSeparator);                               //14
       stringBuffer.append(";").append(selectedUsers);                               //15
       stringBuffer.append(";").append(sosRecipients);                                   //16
       // Encoded on its own before the outer encoding; loadData decodes this token again after
       // splitting.
       stringBuffer.append(";").append(TextCodec.encode(defaultPlaceholder));                      //17
       stringBuffer.append(";").append(languageCode);                                //18
       
       return TextCodec.encode(stringBuffer.toString());
        
    }
    
    /**
     * Gives the '0' or '1' that parseFlag reads back.
     */
    private static char booleanToChar(boolean b) {
        
        char value=  '0';
        
        if(b) value = '1';
        
        return value;
    }
    
    /**
     * Any non-zero integer gives true, so "1" and "-3" both read as true. A non-numeric token
     * throws NumberFormatException, which loadData's catch handles.
     */
    private static boolean parseFlag(String value) {
        
        int num = Integer.parseInt(value);
        
        boolean b = false;
        
        if (num  != 0) b = true;
        
        return b;
    }
    
    /**
     * Overwrites record 1 when the store opens; otherwise it creates the store and adds the
     * record, which loadData then reads as record 1. Any failure, including a store that cannot be
     * created, is swallowed and printed only when debugEnabled, so callers cannot tell whether the
     * save happened.
     */
    public final void saveData() {
        
       if(AppSettings.debugEnabled) { System.out.println("Application.saveData()->" + TextCodec.decode(serialize())); }
       
       try {
            
            RmsStorage db=new RmsStorage("_sp_cdata");
            
            if (db.open()) {
                
                db.setRecord(1, serialize().getBytes());
                
                db.close();
                
            } else {
                
                if (!db.openOrCreate()) return; 
                
                db.addRecord(serialize().getBytes());
                
                db.close();
            }
            
        } catch (Exception ex) { if(AppSettings.debugEnabled) { System.out.println("Application.Save Error=" + ex); } }
    }

    
    /**
     * Reads record 1 and overwrites fields in serialize's token order. Tokens 0 to 11 must be
     * present, while tokens 12 to 18 are read only if present, so a shorter record still loads and
     * leaves the later fields unchanged. Whether or not the load works, the profile is then given
     * the current location, a label from the current time, and the verified and selected flags.
     */
    public final void loadData() {
     
        RmsStorage db = null;
        
        try {
            
            db=new RmsStorage("_sp_cdata");
        
            if (db.open()) {

                // new String and saveData's getBytes both use the platform default charset, so the
                // bytes round-trip.
                String data = new String(db.getRecord(1));
                
                if(AppSettings.debugEnabled) { System.out.println("Application.Load()->" + data); }
                
                if(AppSettings.debugEnabled) { System.out.println("Application.Load()->" + TextCodec.decode(data)); }

                // A wrong token count or format throws part way through. The catch then leaves the
                // fields read so far updated and the rest at their old values, and closes the store.
                DelimiterTokenizer tokenizer = new DelimiterTokenizer(TextCodec.decode(data), ';');

                registered = AppSettings.parseFlag(tokenizer.nextToken());
                
                mode = Byte.parseByte(tokenizer.nextToken());

                zoomLevel = Byte.parseByte(tokenizer.nextToken());
                mapLayer = Byte.parseByte(tokenizer.nextToken());

                sessionActive = AppSettings.parseFlag(tokenizer.nextToken());

                gpsName = tokenizer.nextToken();
                gpsAddress = tokenizer.nextToken();

                fmServerUrl = tokenizer.nextToken();
                gisBrokerUrl = tokenizer.nextToken();
                
                // check if location is default or something entered
                String loc = tokenizer.nextToken();
                
                // serialize writes "NaN" for a null location, so that case restores null; anything
                // else is parsed by GeoLocation.
                if (loc.startsWith("NaN")) {
                    
                   location = null;
                
                } else {
                
                   location = new GeoLocation(loc);
                }

                themeIndex = Byte.parseByte(tokenizer.nextToken());
                
                // The existing profile is updated in place, while resetDefaults replaces it.
                profile.parseFull(tokenizer.nextToken());
                
                if (tokenizer.hasMoreTokens()) {
                    
                    findMeRecipients = tokenizer.nextToken();
                }

                if (tokenizer.hasMoreTokens()) {
                    
                    countryCode = Integer.parseInt(tokenizer.nextToken());
                }
                
                if (tokenizer.hasMoreTokens()) {
                    
                    pathSeparator = tokenizer.nextToken();
                }
                
                
                if (tokenizer.hasMoreTokens()) {
                    
                    selectedUsers = tokenizer.nextToken();
                }
                
                if (tokenizer.hasMoreTokens()) {
                    
                    sosRecipients = tokenizer.nextToken();
                }
                
                if (tokenizer.hasMoreTokens()) {
                    
                    // Changes the static placeholder for every default GeoLocation built after
                    // this.
                    defaultPlaceholder = TextCodec.decode(tokenizer.nextToken());
                }
                
                if (tokenizer.hasMoreTokens()) {
                    
                    languageCode = tokenizer.nextToken();
                }
                
                db.close();
        
            } else {
                
                // A missing store is not treated as an error: the fields keep their current
                // values, and the profile is still updated below.
                System.out.println("db.open() not Opened");
            }
            
        } catch (Exception ex) { System.out.println("Application.Load Error=" + ex); if (db != null) db.close(); }
        
        // Runs after the try, so it also runs when the store is missing or loading stopped part
        // way.
        profile.setLocation(getLocation());
        profile.setLabel(GeneralUtils.formatNow());
        profile.setVerified(true);
        profile.setSelected(true);
    }
    
    public final String getLanguageCode() { return languageCode; }
    
     public final String getPhoneNumber() { return phoneNumber; } 
     
    /**
     * The leading "/" resolves the name from the root of the application's resources. On failure
     * this prints the name and the exception and returns null.
     */
    public final Image loadImage(String name) {
        
        Image instance = null;

        try {

            instance = Image.createImage("/" + name);

        } catch (Exception ex) {

            System.out.println("getImage(name)->" + name);
            System.out.println("getImage().Exception->" + ex);
        }

        return instance;
    }
    
}
