/*
 * Collects one device row of CSV text as public string fields, filled column by column through
 * set, and converts the adaptor and domain parts into DataCapInside and DataDomain objects. set
 * maps a column name to the private setter "set" plus that name, so the name must match the field
 * name exactly, including case, e.g. "adaptorIP" reaches setadaptorIP. All values stay text until
 * getDataCapInside parses the port and the character count.
 */
package cgn.xci.gui.dataTypes;

import java.lang.reflect.Method;

public class DataCsvDevice {
    public String adaptorName;
    public String adaptorIP;
    public String adaptorPort;
    public String numberOfCharsToCollect;
    public String domainName;
    public String countryCode;
    public String nationalPrefix;
    public String internationalPrefix;
    public String outsideAccess;
    public String areaCode;
    public String mainNumber;
    public String vnr;
    public String extension;
    public String password;
    public String deviceType;
    public String language;
    public String buttonEntryList;
    public String group;

    private void setadaptorName(String name) {
       this.adaptorName = name;
    }

    private void setadaptorIP(String ip) {
       this.adaptorIP = ip;
    }

    private void setadaptorPort(String port) {
       this.adaptorPort = port;
    }

    private void setnumberOfCharsToCollect(String num) {
       this.numberOfCharsToCollect = num;
    }

    private void setdomainName(String name) {
       this.domainName = name;
    }

    private void setcountryCode(String cc) {
       this.countryCode = cc;
    }

    private void setnationalPrefix(String prefix) {
       this.nationalPrefix = prefix;
    }

    private void setinternationalPrefix(String iPrefix) {
       this.internationalPrefix = iPrefix;
    }

    private void setoutsideAccess(String oa) {
       this.outsideAccess = oa;
    }

    private void setareaCode(String ac) {
       this.areaCode = ac;
    }

    private void setmainNumber(String mn) {
       this.mainNumber = mn;
    }

    private void setvnr(String vnr) {
       this.vnr = vnr;
    }

    private void setextension(String extension) {
       this.extension = extension;
    }

    private void setpassword(String pw) {
       this.password = pw;
    }

    private void setdeviceType(String type) {
       this.deviceType = type;
    }

    private void setlanguage(String lang) {
       this.language = lang;
    }

    private void setbuttonEntryList(String buttonList) {
       this.buttonEntryList = buttonList;
    }

    private void setgroup(String group) {
       this.group = group;
    }

    public DataCsvDevice() {
    }

    // Calls the private setter "set" + name via reflection; unknown names are ignored
    public void set(String name, String value){
        // Builds the setter name by plain concatenation, so "adaptorPort" becomes
        // "setadaptorPort"; a capitalised name such as "AdaptorPort" matches no method.
        String methodName = "set" + name;
        // Any failure, including a name with no matching setter, is swallowed, so unknown or
        // misspelt column names leave every field unchanged without notice.
        try {
                // getDeclaredMethod also finds these private setters, but only ones taking exactly
                // one String parameter.
                Method m = this.getClass().getDeclaredMethod(methodName, new Class[] {String.class});
                m.invoke(this, new Object[] {value});
        } catch (Exception ex) { }
    }

    /**
     * Both numeric fields go through Integer.parseInt, so they must have been set to decimal
     * integers; null or text such as "80a" throws NumberFormatException. The id is always -1.
     */
    public DataCapInside getDataCapInside() {
        return new DataCapInside(-1, this.adaptorName, this.adaptorIP, Integer.parseInt(this.adaptorPort), Integer.parseInt(this.numberOfCharsToCollect));
    }

    /**
     * Copies the domain fields into a DataDomain with id -1; fields never set pass through as
     * null.
     */
    public DataDomain getDataDomain() {
        return new DataDomain(-1, this.domainName, this.countryCode, this.nationalPrefix, this.internationalPrefix, this.outsideAccess, this.areaCode, this.mainNumber, this.vnr);
    }
}
