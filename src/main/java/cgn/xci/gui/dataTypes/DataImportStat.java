/*
 * Summarises an import run: how many devices were imported out of all devices, which device
 * entries failed, and which LDAP configurations were used.
 */
package cgn.xci.gui.dataTypes;

import java.util.Set;

public class DataImportStat {
    int importedDevices;
    int allDevices;
    Set<String> failedDevices;
    Set<String> usedLdaps;
    
    public DataImportStat(int importedDevices, int allDevices, Set<String> failedDevices, Set<String> usedLdaps){
        this.importedDevices = importedDevices;
        this.allDevices = allDevices;
        this.failedDevices = failedDevices;
        this.usedLdaps = usedLdaps;
    }
    
    public int getImportDevices(){
        return this.importedDevices;
    }
    
    public int getAllDevices(){
        return this.allDevices;
    }
    
    /**
     * Returns how many entries failed rather than the set itself; a null set throws
     * NullPointerException here.
     */
    public int getFailedDevices() {
        return this.failedDevices.size();
    }
    
    /**
     * Joins the used LDAP names with ", " and strips the leading separator, e.g. {a, b} gives "a,
     * b" in the set's iteration order; a null or empty set returns the text "0".
     */
    public String getUsedLdapsAsString() {
        String usedLdapsEnum = "";
        if(this.usedLdaps != null && !this.usedLdaps.isEmpty()) {
            for(String usedLdap : this.usedLdaps) {
                    usedLdapsEnum += ", " + usedLdap;
            }
        usedLdapsEnum = usedLdapsEnum.substring(2,usedLdapsEnum.length());
        return usedLdapsEnum;
        }
        return "0";
    }
}
