package cgn.xci.gui.servlets;

import cgn.xci.gui.beans.ConfigBean;
import cgn.xci.gui.dataTypes.ButtonList;
import cgn.xci.gui.dataTypes.DataCapInside;
import cgn.xci.gui.dataTypes.DataDevice;
import cgn.xci.gui.dataTypes.DataDeviceLdapGroupMAP;
import cgn.xci.gui.dataTypes.DataDomain;
import cgn.xci.gui.dataTypes.DataDomainForAdaptor;
import cgn.xci.gui.dataTypes.DataXmlAppl;
import cgn.xci.gui.src.CheckLoggedStatus;
import cgn.xci.gui.src.DBConnector;
import cgn.xci.gui.src.DBLock;
import cgn.xci.gui.src.ImportExportUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Servlet implementation to export channels
 * (content of the following tables:
 * tbl_device
 * tbl_device_ldap_group_map
 * tbl_button
 * tbl_ci_domain
 * tbl_domain
 * tbl_captive_inside
 * tbl_application_xml
 * 
 * as a CSV file.
 *  
 * The CSV format is the following:
 * 
 * firstline: columns of the CSV file
 * columns:
 * CAPTIVE_INSIDE_NAME;
 * IP;
 * PORT;
 * NUMBER_OF_CHARS_TO_COLLECT;
 * DOMAIN_NAME;
 * COUNTRY_CODE;
 * NAT_PREFIX;
 * INTERNAT_PREFIX;
 * OUTSIDE_ACCESS;
 * AREA_CODE;
 * MAIN_NUMBER;
 * VNR;
 * EXTENSION;
 * PASSWORD;
 * DEVICETYPE;
 * LANGUAGE;
 * LDAP_GROUP;
 * BUTTONS(the structure is the following: button@xmlApp_name#xmlApp_description#
 * xmlApp_url&...
 */
public class ExportServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(ExportServlet.class);

	/** Field separator **/
	public static final String separator = ";";

	/**
	 * Default constructor.
	 */
	public ExportServlet() {
		super();
	}

	/**
	 * Handles the HTTP GET method.
	 * 
	 * @param request the request send by the client to the server
	 * @param response the response send by the server to the client
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	    throws ServletException, IOException {
		CheckLoggedStatus c = new CheckLoggedStatus();
		if (!c.isLoggedIn(request)) {
			response.sendRedirect("index.jsp" + "?errorMsg=Log in please!");
		} else {
			HttpSession s = request.getSession(false);

			DBLock dbLock = new DBLock();
			if (dbLock.isDBLocked()) {
				logger.error("doGet(): database is locked, export cannot be started!");
				s.setAttribute("ExportServletResponse",
					"A running import locks the database, please wait while it finishes.");
				// A locked database sends the client to the import page, where the message is
				// shown.
				response.sendRedirect("device_import.jsp");
				return;
			}
			
			createExportFile(response);
		}
		
	}

	/**
	 * Handles the HTTP POST method. Redirects to index.jsp.
	 * 
	 * @param request the request send by the client to the server
	 * @param response the response send by the server to the client
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	    throws ServletException, IOException {
	    response.sendRedirect("index.jsp" + "?errorMsg=Log in please!");
	}

	/**
	 * Creates an export file (tmp-file) containing all available channels.
	 * Sends the tmp-file to the client and deletes the tmp-file afterwards.
	 * 
	 * @param response
	 * @throws IOException
	 */
	private void createExportFile(HttpServletResponse response) throws IOException {

		logger.debug("createExportFile()");
		FileWriter writer = null;				// file writer
		
		DBConnector dbConnector = new DBConnector();
		// If no database connection can be opened, the method returns without writing anything to
		// the response.
		if (!dbConnector.initSQLiteConnection(ConfigBean.getInstance().getCoreDbNameAndPath())) {
			return;
		}
		
		// create tmp file on server side
		File file = File.createTempFile("export", ".csv");
		
		writer = new FileWriter(file);
		
		// create CSV header based on the fields in List<String> columnNames
		createCsvHeader(writer, ImportExportUtil.createColumnNamesList());
		
		HashMap<Integer, DataCapInside> capInsidesMap = dbConnector.loadCapInsides();
		HashMap<Integer, DataDomain> domainsMap = dbConnector.loadDomains();
		HashMap<Integer, DataDomainForAdaptor> cidomMap = dbConnector.loadCidom();
		HashMap<Integer, DataDevice> devicesMap  = dbConnector.loadDevices();
		HashMap<Integer, DataXmlAppl> appsMap = dbConnector.loadApplications();
		HashMap<Integer, DataDeviceLdapGroupMAP> devGrpMap = dbConnector.loadDeviceLDAPGroupMAP();
		
		// iterate over all devices
		Iterator<Integer> itr = devicesMap.keySet().iterator();
		while (itr.hasNext()) {
			Integer deviceId = itr.next();
			DataDevice actDevice = devicesMap.get(deviceId);
			// Each row needs the device's cidom, the cidom's domain and its captive inside to be
			// present in the loaded maps.
			DataDomainForAdaptor cidom = cidomMap.get(actDevice.getCidomId());
			int ciId = cidom.getCiId();
			int domainId = cidom.getDomainId();
			DataDomain domain = domainsMap.get(domainId);
			DataCapInside capInside = capInsidesMap.get(ciId);
			DataDeviceLdapGroupMAP devGrp = devGrpMap.get(deviceId);
			// create a row for the actual device
			writer.append(capInside.getName() + separator);
			writer.append(capInside.getIp() + separator);
			writer.append(capInside.getPort() + separator);
			writer.append(capInside.getNumOfCharsToCollect() + separator);
			writer.append(domain.getName() + separator);
			writer.append(domain.getCountyCode() + separator);
			writer.append(domain.getNatPrefix() + separator);
			writer.append(domain.getInternatPrefix() + separator);
			writer.append(domain.getOutSideAccess() + separator);
			writer.append(domain.getAreaCode() + separator);
			writer.append(domain.getMainNumber() + separator);
			writer.append(domain.getVnr() + separator);
			writer.append(actDevice.getExtension() + separator);
			writer.append(actDevice.getPassword() + separator);
			writer.append(actDevice.getDeviceType() + separator);
			writer.append(actDevice.getLanguage() + separator);
			// A device without an LDAP group still gets an empty field, so that BUTTONS stays the
			// last column.
			if (devGrp != null) {
				writer.append(devGrp.getCSVformat() + separator);
			} else {
				writer.append(separator);
			}
			// add all buttons to the row
			ButtonList bList = actDevice.getButtonList();
			Iterator<Integer> bListItr = bList.getButtonSet().iterator();
			while (bListItr.hasNext()) {
				int button = bListItr.next();
				int xmlAppId = bList.getXmlAppIdByButton(button);
				DataXmlAppl appl = appsMap.get(xmlAppId);
				// Buttons are written as button@name#description#url and joined by &, for example
				// 2@a#b#c&5@d#e#f. No separator follows the last button.
				writer.append(String.valueOf(button)
					+ "@"
					+ appl.getName()
					+ "#"
					+ appl.getDescription()
					+ "#"
					+ appl.getUrl());
				if (bListItr.hasNext()) {
					writer.append("&");			// no breaks->every button on the same line
				}
			}
			// Each row ends with a newline, just as the header does.
			writer.append("\n");
		}
		
		writer.flush();
		// The writer must be closed before file.length() is read below, or the content length
		// would miss data still buffered.
		writer.close();
		
		int length = 0;

		ServletOutputStream op = response.getOutputStream();							// stream to download tmp-file to client
		ServletContext context = getServletConfig().getServletContext();				// context to resolve File.type
		// The MIME type is looked up from the temp file's .csv extension; an unknown type falls
		// back to application/octet-stream.
		String mimetype = context.getMimeType(file.getName());			// get type of tmp-file
		
		// sets response content type
		if (mimetype == null) {
			mimetype = "application/octet-stream";
		}
		
		response.setContentType(mimetype);
		// The length is the file's size in bytes as the FileWriter wrote it, which is what the
		// client receives.
		response.setContentLength((int) file.length());
		response.setHeader(
			"Content-Disposition",
			"attachment; filename=\"" + "export.csv" + "\"");


		byte[] bbuf = new byte[1024];
	    DataInputStream in = new DataInputStream(new FileInputStream(file));				// stream to read tmp-file

		// Copies the file in 1024-byte chunks; length holds the number of bytes actually read, so
		// the last, shorter chunk is written exactly.
		while ((in != null) && ((length = in.read(bbuf)) != -1)) {
			op.write(bbuf, 0, length);
		}

		in.close();
		op.flush();
		op.close();
		
		file.delete();
		
		logger.debug("createExportFile(): successfully finished!");
	}

	/**
	 * Creates the header of the CSV file based on the columns contained in List <String> columnNames.
	 * 
	 * @param writer
	 * @param columnNames
	 * @throws IOException
	 */
	private void createCsvHeader(FileWriter writer, List<String> columnNames) 
		throws IOException {			  	 	
		 	
		Iterator<String> itr = columnNames.iterator();
		while (itr.hasNext()) {
			writer.append(itr.next());

			// Names are joined by the separator with none after the last one.
			if ((itr.hasNext())) {
				writer.append(separator);
			}
		}
		writer.append("\n");
	}
}
