/*
 * Links a device to a group with a name, a description and an optional list of LDAP configuration
 * names, and renders the link either as a CSV cell or as a debug string. Both renderings accept a
 * null list.
 */
package cgn.xci.gui.dataTypes;

import java.util.ArrayList;

public class DataDeviceLdapGroupMAP {
    private int device_id;
    private int grp_id;
    private String name;
    private String description;
    /**
     * The constructor stores the caller's list reference, so later changes the caller makes to
     * that list show up here.
     */
    private ArrayList<String> ldapConfigNames = null;

    public DataDeviceLdapGroupMAP(int device_id, int grp_id, String name, String description,
                                  ArrayList<String> ldapConfigNames) {
        this.device_id = device_id;
        this.grp_id = grp_id;
        this.name = name;
        this.description = description;
        this.ldapConfigNames = ldapConfigNames;
    }

    public int getDevice_id() {
        return device_id;
    }

    public int getGrp_id() {
        return grp_id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public ArrayList<String> getLdapConfigNames() {
        return ldapConfigNames;
    }

    /**
     * Joins name and description with @ and appends each LDAP name prefixed by #, e.g. name g1,
     * description Sales and names [a, b] give g1@Sales#a#b; a null or empty list gives just
     * g1@Sales.
     */
    public String getCSVformat() {
        String ldapNames = "";
        if(ldapConfigNames != null) {
            for(String ldapName : ldapConfigNames) {
                ldapNames += "#" + ldapName;
            }
        }
        return this.getName() + "@" + this.getDescription()+ldapNames;
    }

    /**
     * Joins the LDAP names with & and cuts the leading separator off with substring, e.g. [a, b]
     * gives a&b; a null or empty list prints nothing after ldapConfigNames=.
     */
    @Override
    public String toString(){
        String ldapNames = "";
        if(ldapConfigNames != null) {
            for(String ldapName : ldapConfigNames) {
                    ldapNames += "&" + ldapName;
            }
        if(!ldapNames.isEmpty())
            ldapNames = ldapNames.substring(1,ldapNames.length());
        }
        return "DataDeviceLdapGroupMAP{" + "device_id=" + device_id + ", grp_id=" + grp_id + ", name=" + name + ", description=" + description + ", ldapConfigNames=" +ldapNames +'}';
    }
}
