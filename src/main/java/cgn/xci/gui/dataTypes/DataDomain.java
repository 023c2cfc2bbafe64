/*
 * Holds a phone number domain: name, country code, national and international prefixes, outside
 * line access, area code, main number and vnr, all fixed at construction and serializable.
 * getPrefix assembles a display number from some of these fields, and toString lists all of them.
 */
package cgn.xci.gui.dataTypes;

import java.io.Serializable;

public class DataDomain implements Serializable {
    private int domain_id;
    private String name;
    private String country_code;
    private String nat_prefix;
    private String internat_prefix;
    private String outside_access;
    private String area_code;
    private String main_number;
    private String vnr;

    public DataDomain(int domain_id, String name, String country_code, String nat_prefix,
                        String internat_prefix, String outside_access, String area_code, String main_number, String vnr) {
        this.domain_id = domain_id;
        this.name = name;
        this.country_code = country_code;
        this.nat_prefix = nat_prefix;
        this.internat_prefix = internat_prefix;
        this.outside_access = outside_access;
        this.area_code = area_code;
        this.main_number = main_number;
        this.vnr = vnr;
    }

    public int getDomainId() {
        return this.domain_id;
    }

    public String getName() {
        return this.name;
    }

    public String getCountyCode() {
        return this.country_code;
    }

    public String getNatPrefix() {
        return this.nat_prefix;
    }

    public String getInternatPrefix() {
        return this.internat_prefix;
    }

    public String getOutSideAccess() {
        return this.outside_access;
    }

    public String getAreaCode() {
        return this.area_code;
    }

    public String getMainNumber() {
        return this.main_number;
    }

    public String getVnr() {
        return this.vnr;
    }

    /**
     * Builds +country(area)main-vnr, e.g. country 49, area 221, main 12345 and vnr 0 give
     * +49(221)12345-0. The prefixes and outside access play no part here, and a null part appears
     * as the text null.
     */
    public String getPrefix() {
        return "+" + country_code + "(" + area_code + ")" + main_number +"-" + vnr;
    }


    /**
     * Lists all nine fields in declaration order for logs.
     */
    @Override
    public String toString() {
        return "[id: "+this.domain_id+", name: "+this.name+", country code: "+this.country_code+", national prefix: "+this.nat_prefix+", international prefix: "+this.internat_prefix+", outside line access: "+this.outside_access+", area code: " +this.area_code+", main number: "+this.main_number+ ", vnr: " + this.vnr + "]";
    }
}
