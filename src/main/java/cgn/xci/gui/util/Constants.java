/*
 * Holds fixed text values shared by implementing classes: display names, a web link and a product
 * directory.
 */
package cgn.xci.gui.util;

public interface Constants {
	
	static final String SWITCHNAME = "Examplecorp OpenScape 4000";
	static final String COMPANYWEBLINK = "http://examplecorp.example";
	static final String COMPANYNAME = "Examplecorp";
	static final String PRODUCTDIR = "/opt/siemens/CSTA/";
	
}
