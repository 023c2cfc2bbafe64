/*
 * Keeps the GUI's runtime settings in one shared object: ccs properties (service URLs, phone
 * number codes, dial prefixes, display options) read from a "ccs_config" configuration component,
 * and LDAP connection values and attribute-name mappings read from a second component whose name
 * is itself a ccs property. It also holds a per-phone search history and a no-dial flag.
 * getInstance builds the object once; the constructor reads the ccs keys through getConfig, which
 * caches one map, and then getNewLdapConfig refills every LDAP field through
 * getConfigFromLDAPConfigFile, which caches another. Setters change in-memory values;
 * writeConfiguration sends the ccs fields back, and writeNewLdapConfig sends LDAP values passed as
 * arguments and then reloads them, each under the same key names the readers use.
 */
package cgn.xci.gui.ApplSetUtils;

import cgn.config.message.ConfigMsg;
import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;
import cgn.xci.gui.ccsSearchHistory.CcsHistoryHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * The constructor is private, so the only instance comes from getInstance and every caller shares
 * its fields, including the search history and the no-dial flag; no other method is synchronized.
 */
public class  contextContainer{

    /**
     * Client created with the "config" name and used to probe, create, look up and write
     * components, while the reads in getConfig and getConfigFromLDAPConfigFile create their own
     * clients.
     */
    private ConfigDBClient configDBClient;

    private static final Logger logger = Logger.getLogger(contextContainer.class);

    /**
     * Return codes of showReverseMenu, chosen from the ShowReverseOrder property.
     */
    public final static int SHOWREVERSE = 0;
    public final static int SHOWNORMAL = 1;
    public final static int SHOWNAMEONLY = 2;

    // ccs properties
    private String PBX_STATUS_SERVER_URL;
    private String LDAP_CONFIG_FILE;
    /**
     * Stays null until setBaseCcsApplURL runs, so getBaseCcsApplURL returns null before that.
     */
    private String BASE_CCS_APPL_URL = null;
    private String BASE_PC_APPL_URL;
    private String MARIONS_TRAY_SERVLET_URL;

    private String PHONE_COUNTRY_CODE;
    private String PHONE_CITY_CODE;
    private String PHONE_CITY_PREFIX;

    private String DIAL_OUTSIDE_LINE_ACCESS;
    private String DIAL_NATIONAL_PREFIX;
    private String DIAL_INTERNATIONAL_PREFIX;
    private String SHOW_REVERSE_ORDER;
    private String SAT;

    // ldap configuration
    private String LDAP_SERVER_URL;
    /**
     * Remains 0 when DBEnv.ServerAddress has no host:port form.
     */
    private int LDAP_SERVER_PORT;
    private String LDAP_USERNAME;
    private String LDAP_PASSWORD;
    private String LDAP_BASE_DN;

    // mapping
    private String STR_NAME;
    private String STR_SEARCH_PHONE;
    private String STR_EMAIL;
    private String STR_DESCRPT; 
    private String STR_COMPANY;
    private String STR_DEPARTMENT;
    private String STR_ROOM;
    private String STR_COUNTRY; 
    private String STR_LOCATION; 
    private String STR_SCDID;
    private String STR_GIVENNAME;
    private String STR_SURNAME;
    private String STR_DISPLAY_NAME;
    private String STR_FAX;
    private String STR_POBOX;
    private String STR_BUILDING;
    /**
     * Slots 0 to 3 hold the attribute names for AttrMap.number1 to number4, and the searchable
     * array holds the matching ".searchable" values; getNewLdapConfig rewrites the elements in
     * place rather than replacing the arrays.
     */
    private String[] STR_PHONE_ARY = {"","","",""};
    private String[] STR_PHONE_ARY_SEARCHABLE = {"","","",""};

    /**
     * Raw comma-separated init parameter; getUrlIds splits it again on each call.
     */
    private String URLIDs;  

    private String TelePhoneNumberMatch;
    /**
     * Reset to 4 on every reload; only a non-empty DBEnv.MaxLengthCIWildcardNumber replaces it.
     */
    private int MaxLengthCIWildcardNumber;
    private String FirstnameSurname;
    private String canonicalNumbersInLdap;

    private String SCD_URL;
    private String myXMLParserCMD = "";

    /**
     * Set by setNoDial and cleared by resetNoDial; because the instance is shared, this is one
     * value for all callers.
     */
    private boolean noDial = false;
    private CcsHistoryHandler lastSearches  = new CcsHistoryHandler();

    /**
     * Set once by getInstance and never cleared.
     */
    private static contextContainer instanceOfContextContainer = null;

    /**
     * Cached map of the LDAP component; null means the next getConfigFromLDAPConfigFile call reads
     * it again.
     */
    private Map<String, String> ldapConfiguration = null;
    /**
     * Cached ccs property map; loaded by the first getConfig call and cleared only by
     * existCCSConfig.
     */
    private Map<String, String> configuration = null;

    /**
     * Whether the "ccs_config" component was found; it selects the client getConfig reads with and
     * tells writeConfiguration whether to create the component first.
     */
    private boolean existCCSConfig;

    public static synchronized contextContainer getInstance(ServletContext context,
            HttpServletRequest request) throws IOException {

        // The first call decides every stored value, and later calls return that same instance and
        // ignore their context and request. The method is synchronized, so concurrent first calls
        // build one instance.
        if (instanceOfContextContainer == null){
            instanceOfContextContainer = new contextContainer(context, request);
        }
        return instanceOfContextContainer;
    }

    private contextContainer(ServletContext context,
            HttpServletRequest request) throws IOException {

        configDBClient = new ConfigDBClient("config");

        // The probe must run before the first getConfig call, because it sets the flag that
        // chooses the reading client and clears the cached ccs map.
        existCCSConfig = existCCSConfig();

        //get new parameter
        URLIDs = context.getInitParameter("URLIDs");
        String scheme = request.getScheme();
        String ownIP = InetAddress.getLocalHost().getHostAddress();
        int   serverPort = request.getLocalPort();
        String baseUrl = scheme +"://"+ownIP+":"+serverPort;

        // get init parameter for ccs properties
        BASE_PC_APPL_URL = getConfig("BasePcApplUrl", "%BASE_URL%/ccs/phoneCard?PHONE=%phone%").replaceAll("%BASE_URL%",
                baseUrl);
        MARIONS_TRAY_SERVLET_URL = getConfig("TrayServletUrl");
        PBX_STATUS_SERVER_URL = getConfig("PbxStatusServerUrl");
        // LDAPConfigFile names the component that getNewLdapConfig reads below, so it must be set
        // before that call.
        LDAP_CONFIG_FILE = getConfig("LDAPConfigFile");

        // get LDAP configuration file
        ldapConfiguration = null;
        SCD_URL = getConfig("ScdUrl", baseUrl + "/ccs/d4w?scdid=").replaceAll("%BASE_URL%", baseUrl);
        PHONE_COUNTRY_CODE = getConfig("Phone.CountryCode");
        PHONE_CITY_CODE = getConfig("Phone.CityCode");
        PHONE_CITY_PREFIX = getConfig("Phone.CityPrefix");

        // These keys fall back to the given defaults when the ccs component has no entry. The
        // other getConfig calls above, but for BasePcApplUrl and ScdUrl, return null in that case.
        DIAL_OUTSIDE_LINE_ACCESS = getConfig("DialOutsideLineAccess","0");
        DIAL_NATIONAL_PREFIX = getConfig("DialNationalPrefix","0");
        DIAL_INTERNATIONAL_PREFIX = getConfig("DialInternationlPrefix","00");
        SHOW_REVERSE_ORDER  = getConfig("ShowReverseOrder","showNormal");
        SAT  = getConfig("SatActive", "SatDeactive");

        // get the initial values for LDAP information
        try {
            // Runs last because it reads the component named by LDAP_CONFIG_FILE. Only IOException
            // is caught; a NumberFormatException from a malformed port or wildcard length is
            // unchecked and ends construction, so getInstance throws and leaves the instance null
            // for the next call to try again.
            getNewLdapConfig(context);
        } catch (IOException e) {
            e.printStackTrace();
        }

        myXMLParserCMD = "";
    }
    /**
     * Reload the LDAP settings from the configured LDAP component,
     * starting from default values.
     * @param context
     * @throws IOException
     */
    private void getNewLdapConfig(ServletContext context) throws IOException {
        //set default values for a missing configuration value
        ldapConfiguration = null;
        // Together with dropping the cached map, resetting every LDAP field first means a key
        // missing from the component, or a failed read, yields these defaults rather than values
        // left from an earlier load.
        LDAP_SERVER_URL = "";
        LDAP_SERVER_PORT = 0;
        LDAP_USERNAME = "";
        LDAP_PASSWORD = "";
        LDAP_BASE_DN = "";
        STR_NAME = "";
        STR_SEARCH_PHONE = "";
        STR_EMAIL = "";
        STR_DESCRPT = "";
        STR_COMPANY = "";
        STR_DEPARTMENT = "";
        STR_ROOM = "";
        STR_COUNTRY = ""; 
        STR_LOCATION = ""; 
        STR_SCDID = "";
        STR_GIVENNAME = "";
        STR_SURNAME = "";
        STR_DISPLAY_NAME = "";
        STR_FAX = "";
        STR_POBOX = "";
        STR_BUILDING = "";
        for(int i=0; i< 4;i++ ){ STR_PHONE_ARY[i]=""; STR_PHONE_ARY_SEARCHABLE[i]="";}
        TelePhoneNumberMatch = "1";
        MaxLengthCIWildcardNumber = 4;
        FirstnameSurname = "1";
        canonicalNumbersInLdap = "canonical";

        //get the values from config file
        String value="";
        // The address is split at the first colon: "dirhost:389" gives host "dirhost" and port
        // 389. Without a colon, or with one at position 0, both keep their defaults.
        value = getConfigFromLDAPConfigFile("DBEnv.ServerAddress","");
        if(value.indexOf(":") > 0 ){
            LDAP_SERVER_URL = value.substring(0, value.indexOf(":"));
            // A non-numeric port, including an empty one as in "dirhost:", makes parseInt throw
            // NumberFormatException, which this method does not catch.
            LDAP_SERVER_PORT = Integer.parseInt(value.substring(value.indexOf(":")+1, value.length()));
        }
        LDAP_BASE_DN = getConfigFromLDAPConfigFile("DBEnv.SearchBase", LDAP_BASE_DN) ;
        LDAP_USERNAME = getConfigFromLDAPConfigFile("DBEnv.AuthUser", LDAP_USERNAME) ;
        LDAP_PASSWORD = getConfigFromLDAPConfigFile("DBEnv.AuthPW", LDAP_PASSWORD) ;

        TelePhoneNumberMatch = getConfigFromLDAPConfigFile("DBEnv.TelePhoneNumberMatch", TelePhoneNumberMatch) ;
        // The current default is passed as the string "4", so a missing key parses back to 4; an
        // explicitly empty value keeps 4 as well, and any other non-numeric text throws
        // NumberFormatException.
        value = getConfigFromLDAPConfigFile("DBEnv.MaxLengthCIWildcardNumber", MaxLengthCIWildcardNumber+"") ;
        if(value.equals("")){
        } else{
            MaxLengthCIWildcardNumber = Integer.parseInt(value) ;
        }

        FirstnameSurname = getConfigFromLDAPConfigFile("DBEnv.FirstnameSurname", FirstnameSurname) ;
        canonicalNumbersInLdap = getConfigFromLDAPConfigFile("DBEnv.CanonicalNumbersInLdap",canonicalNumbersInLdap) ;

        STR_SURNAME= getConfigFromLDAPConfigFile("AttrMap.surname", STR_SURNAME) ;
        STR_GIVENNAME = getConfigFromLDAPConfigFile("AttrMap.firstname", STR_GIVENNAME) ;

        STR_DISPLAY_NAME= getConfigFromLDAPConfigFile("AttrMap.displayname", STR_DISPLAY_NAME) ;
        STR_NAME= getConfigFromLDAPConfigFile("AttrMap.queryname", STR_NAME) ;

        STR_DEPARTMENT= getConfigFromLDAPConfigFile("AttrMap.department", STR_DEPARTMENT) ;
        STR_LOCATION= getConfigFromLDAPConfigFile("AttrMap.locality", STR_LOCATION) ;
        STR_EMAIL = getConfigFromLDAPConfigFile("AttrMap.mail", STR_EMAIL) ;
        STR_FAX = getConfigFromLDAPConfigFile("AttrMap.fax", STR_FAX) ;

        STR_ROOM = getConfigFromLDAPConfigFile("AttrMap.roomnumber", STR_ROOM) ;
        STR_SEARCH_PHONE = getConfigFromLDAPConfigFile("AttrMap.number", STR_SEARCH_PHONE) ;
        // i runs from 1 to 4 to build the key names number1 to number4 and their .searchable
        // companions, stored at index i-1.
        for(int i=1; i<= 4; i++){
            STR_PHONE_ARY[i-1] = getConfigFromLDAPConfigFile("AttrMap.number"+i, STR_PHONE_ARY[i-1]) ;
            STR_PHONE_ARY_SEARCHABLE[i-1] = getConfigFromLDAPConfigFile("AttrMap.number"+i+".searchable", STR_PHONE_ARY_SEARCHABLE[i-1]) ;
        }
        // The custom1 to custom6 keys carry company, country, SCDID, PO box, description and
        // building; writeNewLdapConfig writes the same keys from organisation, country, SCDID,
        // POBox, description and building.
        STR_COMPANY = getConfigFromLDAPConfigFile("AttrMap.custom1", STR_COMPANY) ;
        STR_COUNTRY = getConfigFromLDAPConfigFile("AttrMap.custom2", STR_COUNTRY) ;
        STR_SCDID = getConfigFromLDAPConfigFile("AttrMap.custom3", STR_SCDID) ;
        STR_POBOX = getConfigFromLDAPConfigFile("AttrMap.custom4", STR_POBOX) ;
        STR_DESCRPT = getConfigFromLDAPConfigFile("AttrMap.custom5", STR_DESCRPT) ;
        STR_BUILDING = getConfigFromLDAPConfigFile("AttrMap.custom6", STR_BUILDING) ;

        FirstnameSurname = getConfigFromLDAPConfigFile("DBEnv.FirstnameSurname", FirstnameSurname) ;
        canonicalNumbersInLdap = getConfigFromLDAPConfigFile("DBEnv.CanonicalNumbersInLdap",canonicalNumbersInLdap) ;

    }

    /**
     * Write new ldap parameter into the LDAP config component
     * @param context 
     * @param LDAPServerAddress
     * @param LDAPUserName
     * @param LDAPPassword
     * @param LDAPBaseDN
     * @param telePhoneNumberMatch
     * @param maxLenWildcard
     * @param firstNameSurname
     * @param surname
     * @param firstName
     * @param displayName
     * @param queryName
     * @param department
     * @param locality
     * @param mail
     * @param fax
     * @param roomNumber
     * @param searchNumber
     * @param telephoneNumber
     * @param telNoSearchable
     * @param mobileNumber
     * @param mobNoSearchable
     * @param alternatePhone1
     * @param altNo1Searchable
     * @param alternatePhone2
     * @param altNo2Searchable
     * @param organisation
     * @param country
     * @param SCDID
     * @param POBox
     * @param description
     * @param building
     * @param canonicalNumbersInLdap
     * @throws IOException
     */
    public void writeNewLdapConfig(
            ServletContext context,
            String LDAPServerAddress,
            String LDAPUserName,
            String LDAPPassword,
            String LDAPBaseDN,
            String telePhoneNumberMatch,
            String maxLenWildcard,
            String firstNameSurname,
            String surname,
            String firstName,
            String displayName,
            String queryName,
            String department,
            String locality,
            String mail,
            String fax,
            String roomNumber,
            String searchNumber,
            String telephoneNumber,
            String telNoSearchable,
            String mobileNumber,
            String mobNoSearchable,
            String alternatePhone1,
            String altNo1Searchable,
            String alternatePhone2, 
            String altNo2Searchable,
            String organisation,
            String country,
            String SCDID,
            String POBox,
            String description,
            String building,
            String canonicalNumbersInLdap)
                    throws IOException {

        try {
            // Collects only the values to be sent, one named entry per non-null argument.
            List<ConfigMsg.ConfigurationEntry> configurationEntries = new ArrayList<>();

            // A null argument adds no entry for its key, so callers pass null for any setting they
            // leave out; an empty string is sent as given.
            if( LDAPServerAddress != null ){
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("DBEnv.ServerAddress").setValue(LDAPServerAddress)
                        .build()); 
            }
            if( LDAPUserName != null ){
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("DBEnv.AuthUser").setValue(LDAPUserName)
                        .build()); 
            }
            if( LDAPPassword != null ){
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("DBEnv.AuthPW").setValue(LDAPPassword)
                        .build()); 
            }
            if( LDAPBaseDN != null ){
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("DBEnv.SearchBase").setValue(LDAPBaseDN)
                        .build()); 
            }
            if( telePhoneNumberMatch != null ){
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("DBEnv.TelePhoneNumberMatch").setValue(telePhoneNumberMatch)
                        .build()); 
            }
            if( maxLenWildcard != null ){
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("DBEnv.MaxLengthCIWildcardNumber").setValue(maxLenWildcard)
                        .build()); 
            }
            if( firstNameSurname != null ){
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("DBEnv.FirstnameSurname").setValue(firstNameSurname)
                        .build()); 
            }
            if( canonicalNumbersInLdap != null ){
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("DBEnv.CanonicalNumbersInLdap").setValue(canonicalNumbersInLdap)
                        .build()); 
            }
            if( surname != null ){
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("AttrMap.surname").setValue(surname)
                        .build()); 
            }
            if( firstName != null ){
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("AttrMap.firstname").setValue(firstName)
                        .build()); 
            }
            if( displayName != null ){
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("AttrMap.displayname").setValue(displayName)
                        .build()); 
            }
            if( queryName != null ){
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("AttrMap.queryname").setValue(queryName)
                        .build()); 
            }
            if( department != null ){
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("AttrMap.department").setValue(department)
                        .build()); 
            }
            if( locality != null ){
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("AttrMap.locality").setValue(locality)
                        .build()); 
            }
            if( mail != null ){
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("AttrMap.mail").setValue(mail)
                        .build()); 
            }
            if( fax != null ){
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("AttrMap.fax").setValue(fax)
                        .build()); 
            }
            if( roomNumber != null ){
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("AttrMap.roomnumber").setValue(roomNumber)
                        .build()); 
            }
            if( searchNumber != null ){
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("AttrMap.number").setValue(searchNumber)
                        .build()); 
            }
            // Phone attributes map by position: telephoneNumber to number1, mobileNumber to
            // number2, alternatePhone1 to number3 and alternatePhone2 to number4, each with its
            // .searchable flag, matching the slots getNewLdapConfig fills.
            if( telephoneNumber != null ){
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("AttrMap.number1").setValue(telephoneNumber)
                        .build()); 
            }
            if( telNoSearchable != null ){
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("AttrMap.number1.searchable").setValue(telNoSearchable)
                        .build()); 
            }
            if( mobileNumber != null ){
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("AttrMap.number2").setValue(mobileNumber)
                        .build()); 
            }
            if( mobNoSearchable != null ){
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("AttrMap.number2.searchable").setValue(mobNoSearchable)
                        .build()); 
            }
            if( alternatePhone1 != null ){
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("AttrMap.number3").setValue(alternatePhone1)
                        .build()); 
            }
            if( altNo1Searchable != null ){
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("AttrMap.number3.searchable").setValue(altNo1Searchable)
                        .build()); 
            }
            if( alternatePhone2 != null ){
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("AttrMap.number4").setValue(alternatePhone2)
                        .build()); 
            }
            if( altNo2Searchable != null ){
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("AttrMap.number4.searchable").setValue(altNo2Searchable)
                        .build()); 
            }
            if( organisation != null ){
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("AttrMap.custom1").setValue(organisation)
                        .build()); 
            }
            if( country != null ){
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("AttrMap.custom2").setValue(country)
                        .build()); 
            }
            if( SCDID != null ){
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("AttrMap.custom3").setValue(SCDID)
                        .build()); 
            }
            if( POBox != null ){
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("AttrMap.custom4").setValue(POBox)
                        .build()); 
            }
            if( description != null ){
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("AttrMap.custom5").setValue(description)
                        .build()); 
            }
            if( building != null ){
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("AttrMap.custom6").setValue(building)
                        .build()); 
            }

            // The target is the component of type "LDAPConfigFile" named by LDAP_CONFIG_FILE, the
            // same name the reader uses, so setLDAPConfigFile changes where this writes.
            int componentId = configDBClient.getComponent("LDAPConfigFile",
                    LDAP_CONFIG_FILE).getIdComponent();

            // All collected entries go in one setConfiguration call with SET_MODE_KEEP; an empty
            // list is still sent when every argument is null.
            configDBClient.setConfiguration(configurationEntries,
                    ConfigMsg.SetMode.SET_MODE_KEEP, componentId);

            // Reloading right after the write refreshes the fields and drops the cached map, so
            // getters return what the store now holds rather than the arguments.
            getNewLdapConfig(context);

        } catch (ConfigDBException e) {
            // Store errors reach callers as IOException with the original as cause, and the reload
            // is skipped in that case.
            throw new IOException(e);
        }
    }

    /**
     * Set ccs search appl. location
     * @param request
     */
    public void setBaseCcsApplURL(HttpServletRequest request)
    {
        String LANGUAGE = request.getParameter("LANGUAGE");
        if (LANGUAGE != null){
            BASE_CCS_APPL_URL= request.getScheme()+"://"+ request.getServerName()
                    +":"+request.getLocalPort() + "/ccs/ccs?LANGUAGE="+LANGUAGE+ "&PHONE=%phone%";
        }
        else{
            BASE_CCS_APPL_URL= request.getScheme()+"://"+ request.getServerName()
                    +":"+request.getLocalPort() + "/ccs/ccs?PHONE=%phone%";
        }
    }

    /**
     * Set phone card object location 
     * @param input
     */
    public void setPhoneCardURL( String  input)
    {
        // null is ignored, and an input equal to the current URL is not processed again.
        if( input != null ){
            if( !input.equals(BASE_PC_APPL_URL) ){
                // Only the first "localhost", and only when it is not at the very start, is
                // swapped for the local machine's canonical host name; the match is
                // case-sensitive.
                int k = input.indexOf("localhost");
                if(k > 0){
                    InetAddress addr;
                    try {
                        addr = InetAddress.getLocalHost();
                        BASE_PC_APPL_URL = input.substring(0, k)+  addr.getCanonicalHostName() + input.substring(k+"localhost".length());
                    } catch (UnknownHostException e) {
                        // fall back, value is set, but invalid.
                        BASE_PC_APPL_URL = input;
                    }

                }else{
                    BASE_PC_APPL_URL = input;
                }
            }
        }
    }

    /**
     * Set Tray Servlet object location 
     * @param input
     */
    public void setTrayServletURL( String  input)
    {
        // Non-null input replaces the URL; the equals test only skips storing an equal string, and
        // null leaves the old value. The same pattern holds for the location and phone code
        // setters below.
        if( input != null ){
            if( !input.equals(MARIONS_TRAY_SERVLET_URL) ){
                MARIONS_TRAY_SERVLET_URL = input;
            }
        }
    }

    /**
     * Set PBX status object location 
     * @param input
     */
    public void setPBXStatusServerURL( String  input)
    {
        if( input != null ){
            if( !input.equals(PBX_STATUS_SERVER_URL)){
                PBX_STATUS_SERVER_URL = input;
            }
        }
    }

    /**
     * Set SCD object location 
     * @param input
     */
    public void setScdURL(String input)
    {
        // Unlike the constructor, no %BASE_URL% expansion happens here: such a placeholder is kept
        // literally, written back by writeConfiguration and expanded only when a new instance
        // reads ScdUrl.
        if( input != null ){
            if( !input.equals(SCD_URL)){
                SCD_URL = input;
            }
        }
    }

    /**
     * Set phone country code for own contry-city
     * @param input
     */
    public void setPhoneCountryCode( String  input)
    {
        // The phone codes are only held here and exposed by getters; writeConfiguration persists
        // them under Phone.CountryCode, Phone.CityCode and Phone.CityPrefix.
        if( input != null ){
            if( !input.equals(PHONE_COUNTRY_CODE)){
                PHONE_COUNTRY_CODE= input;
            }
        }
    }

    /**
     * Set phone city code for own contry-city
     * @param input
     */
    public void setPhoneCityCode( String  input)
    {
        if( input != null ){
            if(!input.equals(PHONE_CITY_CODE)){
                PHONE_CITY_CODE= input;
            }
        }

    }

    /**
     * Set phone city prefix for own contry-city
     * @param input
     */
    public void setPhoneCityPrefix( String  input)
    {
        if( input != null ){
            if( !input.equals(PHONE_CITY_PREFIX)){
                PHONE_CITY_PREFIX = input;
            }
        }
    }

    public void setDialOutsideLineAccess(String input){
        // These setters store their input without a null check; writeConfiguration then omits a
        // null key.
        DIAL_OUTSIDE_LINE_ACCESS = input;
    }

    public void setDialNationalPrefix(String input){
        DIAL_NATIONAL_PREFIX = input;
    }

    public void setDialInternationalPrefix(String input){
        DIAL_INTERNATIONAL_PREFIX = input;
    }

    public void setShowReverseOrder(String input){
        // showReverseMenu calls compareTo on this value, so it must be non-null when that runs;
        // strings other than showReverse and showNameOnly behave as normal.
        SHOW_REVERSE_ORDER = input;
    }

    public void setLdapNumberFormat(String input){
        // The value lives only in memory: the next getNewLdapConfig, run by writeNewLdapConfig or
        // setLDAPConfigFile, overwrites it from DBEnv.CanonicalNumbersInLdap, and
        // writeConfiguration does not send it.
        canonicalNumbersInLdap=input;

    }

    public void setLDAPConfigFile(ServletContext context, String input) throws IOException{
        LDAP_CONFIG_FILE = input;
        ldapConfiguration = null;
        // The new name is stored and the LDAP fields are reloaded before the existence check, so
        // when the check throws, the new name and whatever the reload produced, defaults if the
        // read failed, are already in place.
        this.getNewLdapConfig(context);

        try
        {
            if(configDBClient.getComponent("LDAPConfigFile", input) == null)
            {
                throw new IOException("Config component does not exist.");
            }
        }catch(ConfigDBException ex)
        {
            throw new IOException(ex);
        }

    }
    /**
     * Write the ccs properties to the ccs_config component, creating it if missing
     */
    public void writeConfiguration(ServletContext context) throws IOException{
        try {

            List<ConfigMsg.ConfigurationEntry> configurationEntries = new ArrayList<>();
            // Null fields, such as properties absent when the instance was built, add no entry.
            // BASE_PC_APPL_URL, BASE_CCS_APPL_URL and URLIDs are not written here.
            if(PBX_STATUS_SERVER_URL != null)
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("PbxStatusServerUrl").setValue(PBX_STATUS_SERVER_URL).build());
            if(MARIONS_TRAY_SERVLET_URL != null)
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("TrayServletUrl").setValue(MARIONS_TRAY_SERVLET_URL).build());
            if(LDAP_CONFIG_FILE != null)
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("LDAPConfigFile").setValue(LDAP_CONFIG_FILE).build());
            if(SCD_URL != null)
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("ScdUrl").setValue(SCD_URL).build());
            if(PHONE_COUNTRY_CODE != null)
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("Phone.CountryCode").setValue(PHONE_COUNTRY_CODE).build());
            if(PHONE_CITY_CODE != null)
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("Phone.CityCode").setValue(PHONE_CITY_CODE).build());
            if(PHONE_CITY_PREFIX != null)
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("Phone.CityPrefix").setValue(PHONE_CITY_PREFIX).build());
            if(DIAL_OUTSIDE_LINE_ACCESS != null)
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("DialOutsideLineAccess").setValue(DIAL_OUTSIDE_LINE_ACCESS).build());
            if(DIAL_NATIONAL_PREFIX != null)
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("DialNationalPrefix").setValue(DIAL_NATIONAL_PREFIX).build());
            if(DIAL_INTERNATIONAL_PREFIX != null)
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("DialInternationlPrefix").setValue(DIAL_INTERNATIONAL_PREFIX).build());
            if(SHOW_REVERSE_ORDER != null)
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("ShowReverseOrder").setValue(SHOW_REVERSE_ORDER).build());
            if(SAT != null)
                configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
                        .setName("SatActive").setValue(SAT).build());

            // The component is created on the first write and the flag set, so later calls skip
            // addComponent; the flag is not reread from the store.
            if(!existCCSConfig)
            {
                configDBClient.addComponent("ccs_config", "ccs_config");
                existCCSConfig = true;
            }

            // The id is looked up again on each call rather than cached.
            int componentId = configDBClient.getComponent("ccs_config",
                    "ccs_config").getIdComponent();

            configDBClient.setConfiguration(configurationEntries, ConfigMsg.SetMode.SET_MODE_KEEP,
                    componentId);
        } catch (ConfigDBException e) {
            throw new IOException(e);
        }
    }

    /**
     * Get PBX status server object location
     * @return
     */
    public String getPBXStatusServerURL(){
        return PBX_STATUS_SERVER_URL;
    }
    /**
     * Get Scd object location
     * @return
     */
    public String getScdURL(){
        return SCD_URL;
    }
    /**
     * Get Ldap server  
     */
    public String getLDAPServerURL(){
        return LDAP_SERVER_URL;
    }
    /**
     * Get Ldap server port 
     */
    public int getLDAPServerPort() {
        return LDAP_SERVER_PORT;
    }
    /**
     * Get Ldap username
     */
    public String getLDAPUsername(){
        return LDAP_USERNAME;
    }
    /**
     * Get Ldap password
     */
    public String getLDAPPassword(){
        return LDAP_PASSWORD;
    }
    /**
     * Get Ldap base DN
     */
    public String getLDAPBaseDN(){
        return LDAP_BASE_DN;
    }

    public String getBaseCcsApplURL(){
        return BASE_CCS_APPL_URL;
    }

    public String getPcApplURL(){
        return BASE_PC_APPL_URL;
    }

    public String getTrayServletURL(){
        return MARIONS_TRAY_SERVLET_URL;
    }

    public String getDialOutsideLineAccess(){
        return DIAL_OUTSIDE_LINE_ACCESS;
    }

    public String getDialNationalPrefix(){
        return DIAL_NATIONAL_PREFIX;
    }

    public String getDialInternationlPrefix(){
        return DIAL_INTERNATIONAL_PREFIX;
    }

    public String getShowReverseOrder(){
        return SHOW_REVERSE_ORDER;
    }

    public String getLDAPName(){
        return STR_NAME;
    }

    public String getLDAPSearchPhone() {
        return STR_SEARCH_PHONE;
    }

    /**
     * Returns the internal array, not a copy; a caller holding it sees later reloads, since
     * getNewLdapConfig writes into the same array, and changes made through it alter the stored
     * mapping.
     */
    public String[] getLDAPPhoneAry(){
        return STR_PHONE_ARY;
    }

    /**
     * Shares its array with callers in the same way as getLDAPPhoneAry.
     */
    public String[] getLDAPPhoneSearchableAry(){
        return STR_PHONE_ARY_SEARCHABLE;
    }

    public String getLDAPeMail(){
        return STR_EMAIL;
    }

    public String getLDAPCompany(){
        return STR_COMPANY;
    }

    public String getLDAPDepartment(){
        return STR_DEPARTMENT;
    }

    public String getLDAPRoom(){
        return STR_ROOM;
    }
    public String getLDAPBuilding(){
        return STR_BUILDING;
    }
    public String getLDAPCountry(){
        return STR_COUNTRY;
    }

    public String getLDAPLocation(){
        return STR_LOCATION;
    }

    public String getLDAPSCDID(){
        return STR_SCDID;
    }

    public String getLDAPgivenName(){
        return STR_GIVENNAME;
    }

    public String getLDAPSurname(){
        return STR_SURNAME;
    }

    public String getLDAPdisplayName(){
        return STR_DISPLAY_NAME;
    }

    public String getLDAPFax(){
        return STR_FAX;
    }
    public String getLDAPPOBox(){
        return STR_POBOX;
    }
    public String getLDAPDescrpt(){
        return STR_DESCRPT;
    }

    public String getLDAPConfigFile(){
        return LDAP_CONFIG_FILE;
    }

    public String getTelePhoneNumberMatch(){
        return TelePhoneNumberMatch;
    }

    public int getMaxLengthCIWildcardNumber(){
        return MaxLengthCIWildcardNumber;
    }

    public String getPhoneCountryCode(){
        return PHONE_COUNTRY_CODE;
    }

    public String getPhoneCityCode(){
        return PHONE_CITY_CODE;
    }

    public String getPhoneCityPrefix(){
        return PHONE_CITY_PREFIX;
    }

    public String[] getUrlIds(){
        // Entries are not trimmed: "a, b" gives "a" and " b", and an empty parameter gives one
        // empty entry; null means the init parameter was absent.
        if( URLIDs != null ){return URLIDs.split(",");}
        return null;
    }

    public String getOrderFirstNameSurname(){
        return FirstnameSurname;
    }

    public boolean doReverseSearch(){
        // True only for the exact string "firstnameSurname"; the reset default "1" yields false.
        if( FirstnameSurname.compareTo("firstnameSurname") == 0 ){ return true;}
        return false;
    }

    public boolean canonicalNumbersInLdap(){
        // True for the exact string "canonical", which is also the reset default.
        if( canonicalNumbersInLdap.compareTo("canonical") == 0 ){ return true;}
        return false;
    }

    public String getLDAPNumberFormat(){ return  canonicalNumbersInLdap;}

    public boolean noDial(){ return noDial; }

    public void setNoDial(){ noDial = true;}

    public void resetNoDial(){ noDial = false;}

    public int noOfLastSearchesSaved(String phone){
        // Delegates to the shared history, keyed by phone.
        return lastSearches.noOfLastSearches(phone);
    }

    public void setLastSearch(String phone, String searchString, String queryString){
        // Everything before the first '&' is cut off and the '&' is kept: "PHONE=123&NAME=x"
        // becomes "&NAME=x". A string with no '&', or one starting with it, is stored whole;
        // queryString must be non-null.
        int indexAnd = queryString.indexOf("&"); 
        if(indexAnd > 0){
            queryString = queryString.substring(indexAnd,queryString.length()); 
        }
        lastSearches.addSearch(phone, searchString, queryString);
    }

    public String[] getSearchQueryString( String phone, int i ){
        return lastSearches.getSearchQueryString(phone,i);
    }

    public void deleteLastSearches(String phone ){
        lastSearches.deleteSearch(phone);
    }

    public int showReverseMenu(){
        // Maps "showReverse" to SHOWREVERSE and "showNameOnly" to SHOWNAMEONLY; anything else,
        // including the default "showNormal", gives SHOWNORMAL.
        if(  SHOW_REVERSE_ORDER.compareTo("showReverse") == 0 ){
            return SHOWREVERSE;
        }
        if(  SHOW_REVERSE_ORDER.compareTo("showNameOnly") == 0 ){
            return SHOWNAMEONLY;
        }
        return SHOWNORMAL; 
    }

    public boolean satActivated(){ 
        // True only for the exact value "SatActive"; the default "SatDeactive" and any other
        // string give false.
        if( SAT.compareTo("SatActive") == 0 ){ return true;}
        return false;	}

    public String getSatActivated(){	return SAT;	}

    public void setSatActivated(String input){ SAT=input;}

    private String getOsName(){
        return  System.getProperty("os.name");
    }

    public boolean isWindows(){
        // Prefix test on the JVM's os.name system property.
        return getOsName().startsWith("Windows");
    }

    private String getConfig(String key){
        try
        {
            // The map is read once and reused for every later key; existCCSConfig is the only
            // place that clears it.
            if(configuration == null)
            {
                // Both branches read the "ccs_config" map and differ only in the name the client
                // is created with, chosen by whether the ccs_config component was found.
                if(existCCSConfig)
                {
                    ConfigDBClient configDBClient = new ConfigDBClient("ccs_config");
                    configuration = configDBClient.readConfigMap("ccs_config");
                }
                else
                {
                    ConfigDBClient configDBClient = new ConfigDBClient("config");
                    configuration = configDBClient.readConfigMap("ccs_config");
                }
            }

            // A key absent from the map yields null, which the two-argument overload turns into
            // its default.
            return configuration.get(key);

        }catch(ConfigDBException ex)
        {
            // On a store error the map stays null, so this key returns null and the next call
            // tries the read again.
            logger.error("", ex);
            return null;
        }
    }

    private String getConfig(String key, String defaultValue)
    {
        String result = getConfig(key);
        // Only null falls back; an empty stored string is returned as is.
        return result != null ? result : defaultValue;
    }

    private String getConfigFromLDAPConfigFile(String key, String defaultValue){
        try
        {
            if(ldapConfiguration == null)
            {
                // The client is created with the component name held in LDAP_CONFIG_FILE and reads
                // the "LDAPConfigFile" map.
                ConfigDBClient configDBClient = new ConfigDBClient(LDAP_CONFIG_FILE);
                ldapConfiguration = configDBClient.readConfigMap("LDAPConfigFile");
            }

            String val = ldapConfiguration.get(key);
            // As in getConfig, only a missing key uses the default; an empty stored value is
            // returned as is, which the wildcard length parsing relies on to keep 4.
            return val != null ? val : defaultValue;

        }catch(ConfigDBException ex)
        {
            logger.error("", ex);
            // The map stays null after a failure, so during getNewLdapConfig every following key
            // retries the read and each one falls back to its default.
            return defaultValue;
        }
    }

    private boolean existCCSConfig()
    {
        try
        {
            // Clearing the cache here makes the next getConfig reload with the client that this
            // result selects.
            configuration = null;
            // Existence is judged only by whether getComponent throws ConfigDBException; its
            // return value is not inspected, unlike in setLDAPConfigFile.
            configDBClient.getComponent("ccs_config", "ccs_config");
            return true;
        } catch (ConfigDBException e)
        {
            logger.debug("ccs_config doesn't exist.", e);
            return false;
        }
    }
}
