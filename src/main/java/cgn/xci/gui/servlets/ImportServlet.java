/*
 * Handles the device import for logged-in users. doPost parses a multipart upload and reads each
 * uploaded file line by line into DataCsvDevice records. writeToDB then copies the core SQLite
 * database to the temp directory and writes adapters, domains, devices, buttons, LDAP groups and
 * LDAP mappings into that copy. The copy replaces the original only when no device failed;
 * otherwise a later doGet with action doImportWithErrors copies whatever is at the temp path over
 * the original. Both entry points work under a DBLock and report through session attributes before
 * redirecting to device_import.jsp.
 */
package cgn.xci.gui.servlets;

import cgn.xci.gui.beans.ConfigBean;
import cgn.xci.gui.dataTypes.DataCapInside;
import cgn.xci.gui.dataTypes.DataCsvDevice;
import cgn.xci.gui.dataTypes.DataDomain;
import cgn.xci.gui.dataTypes.DataImportStat;
import cgn.xci.gui.dataTypes.DataXmlAppl;
import cgn.xci.gui.src.CheckLoggedStatus;
import cgn.xci.gui.src.DBConnector;
import cgn.xci.gui.src.DBLock;
import cgn.xci.gui.src.ImportExportUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

public class ImportServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	private String fileSep = System.getProperty("file.separator");
	private String tmpDirName = System.getProperty("java.io.tmpdir");
	/**
	 * Fixed temp path shared by writeToDB, which fills it, and replaceOriginalDb, which copies it
	 * back; a doGet relies on the copy left here by an earlier doPost.
	 */
	private String tmpDBPath = tmpDirName + fileSep + "core.db";
	/**
	 * Resolved once, when the servlet instance is created, so later changes to the configured path
	 * are not seen by this instance.
	 */
	private File srcDB = new File(ConfigBean.getInstance().getCoreDbNameAndPath());
	private static Logger logger = Logger.getLogger(ImportServlet.class);


	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		CheckLoggedStatus checker = new CheckLoggedStatus();
		if (!checker.isLoggedIn(request)) {
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
		}
		else {
			HttpSession session = request.getSession(false);
			String action = request.getParameter("action");

			// the import is applied under the lock, and never while another import holds it
			DBLock dbLock = new DBLock();
			// While another request holds the lock, this request sets a message and returns
			// without creating or releasing the lock.
			if (dbLock.isDBLocked()) {
				logger.error("doGet(): database is locked, import cannot be applied!");
				session.setAttribute("ServletResponse", "A running import locks the database, please wait while it finishes.");
				response.sendRedirect("device_import.jsp");
				return;
			}
			dbLock.createLock();

			// Only doImportWithErrors does anything; it applies the temp copy from a previous
			// import, in which the failed devices were not written.
			if ("doImportWithErrors".equals(action)) {
				if (replaceOriginalDb()) {
					logger.debug("doGet(): Import finished!");
					session.setAttribute("ServletResponse", "Import finished! In order to take effect please restart service!");
				}
				else { // replace original database failed
					logger.fatal("doGet(): Replacing original db failed!");
					session.setAttribute("ServletResponse", "Replacing original database failed!");
				}
			}
			else {
				logger.error("doGet(): unknown action received: " + action);
			}
			
			// Releases the lock taken above, whatever the action was, before the redirect.
			if (dbLock.isDBLocked()) {
				dbLock.releaseLock();
			}

			response.sendRedirect("device_import.jsp");
		}
	}


	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		CheckLoggedStatus checker = new CheckLoggedStatus();
		if (!checker.isLoggedIn(request)) {
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
		}
		else {
			DBLock dbLock = new DBLock();
			// A held lock only produces the session message; the redirect below still runs.
			if (dbLock.isDBLocked()) {
				logger.error("doPost(): database is locked, import cannot be started!");
				
				HttpSession session  = request.getSession(false);
				session.setAttribute("ServletResponse", "A running import locks the database, please wait while it finishes.");
			}
			else {
				dbLock = new DBLock();
				try {
					dbLock.createLock();
					logger.debug("doImport(): DBlock successfully created!");

					doImport(request);
				}
				catch (Exception e) {
					logger.fatal("doImport(): locking database failed. Import stopped! ", e);
				}


				if (dbLock.isDBLocked()) {
					dbLock.releaseLock();
				}
			}

			response.sendRedirect("device_import.jsp");
		}
	}


	/**
	 * Reads form fields and files in upload order: importMode must come before the file in the
	 * form. If it comes later, writeToDB gets null and the import ends. Each file item is parsed
	 * fully before anything touches the database.
	 */
	private void doImport(HttpServletRequest request)
	{
		logger.debug("doImport(): Import started...");
		String importMode = null;
		HttpSession session = request.getSession(false);

		// Returns without setting a session message, so the page shows no result text for this
		// case.
		if (!ServletFileUpload.isMultipartContent(request)) {
			logger.fatal("doImport(): request does not contain multipart content. Import stopped!");
			return;
		}
		
		List<?> fileItemsList = null;
		ServletFileUpload servletFileUpload = new ServletFileUpload(new DiskFileItemFactory());

		try {
			fileItemsList = servletFileUpload.parseRequest(request);
		}
		catch (FileUploadBase.SizeLimitExceededException ex) {
			logger.fatal("doImport(): SizeLimitExceededException occured. " + ex);
			
			return;
		}
		catch (FileUploadException e) {
			logger.fatal("doImport(): FileUploadException occured. " + e);

			return;
		}

		Iterator<?> it = fileItemsList.iterator();
		while (it.hasNext()) {
			 FileItem fileItem = (FileItem) it.next();
			 if (fileItem.isFormField()) {

				if (fileItem.getFieldName().equals("importMode")) {
					importMode = fileItem.getString();
				}
			 }
			 else // found file - > extract records
			 {
				ArrayList<DataCsvDevice> deviceList = new ArrayList<DataCsvDevice>();

				try {
					InputStream fileStream = fileItem.getInputStream();
					DataInputStream dis = new DataInputStream(fileStream);
					BufferedReader br = new BufferedReader(new InputStreamReader(dis));
					// Columns are mapped to these names purely by position, so the CSV column
					// order must match this list.
					ArrayList<String> header = ImportExportUtil.createColumnNamesList();

					String line;
					int lineCounter = 0;
					boolean group_implemented = true;
					// Empty lines are skipped without being counted, so the first non-empty line
					// is always taken as the header.
					while ((line = br.readLine()) != null) {
						if (line.equals("")) {
							continue; // skip any empty lines
						}
						else if (++lineCounter == 1) { // check the content of header line
							if (!line.contains(";group;")) {
								group_implemented = false;
							}
							continue; // skip header line
						}

						DataCsvDevice csvDevice = new DataCsvDevice();
						// String.split drops trailing empty strings, so a row ending in empty
						// fields yields a shorter array and fills fewer columns. More fields than
						// header names throws IndexOutOfBoundsException, which aborts the whole
						// file at the catch below.
						String[] splitted = line.split(";");

						if (group_implemented) { // imported file contains group information
							for (int j = 0; j < splitted.length; j++) {
								String value = splitted[j];
								csvDevice.set(header.get(j), value);
							}
						}
						else { // group information is missing, create an empty one
							// Without a group column, the values before the last fill header
							// positions 0..n-2. The last value goes to header position n, leaving
							// slot n-1 for the empty group. Example: 5 fields fill positions 0-3,
							// and field 4 goes to header position 5.
							for (int j = 0; j < splitted.length - 1; j++) {
								String value = splitted[j];
								csvDevice.set(header.get(j), value);
							}
							csvDevice.set("group", "");
							csvDevice.set(header.get(splitted.length), splitted[splitted.length-1]);
						}

						// Rows without an extension are dropped here and never reach the totals.
						if (isValid(csvDevice)) {
							deviceList.add(csvDevice);
						}
						else {
							logger.warn("Invalid device entry skipped: " + csvDevice);
						}
					}
				}
				catch (Exception e) {
					logger.fatal("doImport(): Exception occured. " + e);
					e.printStackTrace();
					session.setAttribute("ServletResponse", "Reading the import file failed! Nothing was imported.");
					return;
				}

				DataImportStat importStat = writeToDB(deviceList, importMode);
				// Null means writeToDB stopped before processing devices: no mode, failed copy,
				// failed table clear or failed connection. No session message is set then.
				if (importStat == null) { // import aborted
					return;
				}

				// Any failed device leaves the temp copy unapplied; the user can still apply it
				// through doGet with doImportWithErrors.
				if (importStat.getFailedDevices() == 0) { // all devices have been imported, replace original db
					if (replaceOriginalDb()) {
						logger.debug("doImport(): Import successfully finished!");
						session.setAttribute("ServletResponse", "Import successfully finished! In order to take effect please restart service!<br>The CCS LDAPs in use must be synchronized first and configured <a href=\"ldap_list.jsp\">here</a>.");
					}
					else { // replace original db failed
						logger.fatal("doImport(): Replacing original db failed!");
						session.setAttribute("ServletResponse", "Replacing original database failed!");
					}
				}

				// set session attributes
				session.setAttribute("importedDeviceNumber", importStat.getImportDevices());
				session.setAttribute("allDeviceNumber", importStat.getAllDevices());
				session.setAttribute("failedDeviceNumber", importStat.getFailedDevices());
				// Published even when the original database was not replaced, so the page can show
				// partial results.
				session.setAttribute("usedLdaps", importStat.getUsedLdapsAsString());
			}
		}
	} // end of doImport()


	/**
	 * Writes devices into a fresh temp copy of the core database and returns counts of new,
	 * processed and failed devices, plus the LDAP names used. It returns null when it stops before
	 * processing devices. Per-device failures are recorded and the loop moves on to the next
	 * device.
	 */
	private DataImportStat writeToDB(ArrayList<DataCsvDevice> deviceList, String importMode)
	{
		logger.debug("writeToDB()");
		if  (importMode == null) {
			logger.fatal("writeToDB(): no import mode!");
			return null;
		}


		try { // copy original database to a temporary location
			ImportExportUtil.copy(srcDB, new File(tmpDBPath));
		}
		catch (IOException e) {
			logger.fatal("writeToDB(): IOException occured during copying database to a temporary directory. " + e);
			return null;
		}

		int allDevices = 0;
		// A device is keyed as adaptor;domain;extension, so one that fails at several steps, or
		// appears twice, is held once.
		Set<String> failedDeviceSet = new HashSet<String>();
		Set<String> usedLdaps = new HashSet<String>();
		int importedDevices = 0;
		DBConnector dbConnector = new DBConnector();

		if (dbConnector.initSQLiteConnection(tmpDBPath)) {
			// Create mode empties these eight tables in the copy first; any other mode adds to the
			// existing rows.
			if (importMode.equals(ImportExportUtil.ImportModeTypes.IMPORTMODE_CREATE.toString())) { // delete content of all tables
				try {
					dbConnector.deleteTableContent("tbl_adaptor");
					dbConnector.deleteTableContent("tbl_button");
					dbConnector.deleteTableContent("tbl_ci_domain");
					dbConnector.deleteTableContent("tbl_device");
					dbConnector.deleteTableContent("tbl_domain");
					dbConnector.deleteTableContent("tbl_usrgrp_device_map");
					dbConnector.deleteTableContent("tbl_ldap_map_grp_conf");
					dbConnector.deleteTableContent("tbl_ldap_usr_grp");
				}
				catch (SQLException e) {
					logger.fatal("writeToDB(): SQLException during deleting content of tables! ", e);
					return null;
				}
			}

			for (DataCsvDevice device: deviceList) {
				allDevices++;

				// data of capinside (ip, port, password)
				DataCapInside ci = device.getDataCapInside();
				// The adaptor, domain, cidom and device steps each return -1 on failure; the
				// device is then marked failed and the rest of its processing is skipped.
				int adaptorId = dbConnector.addCapInside(ci);

				if (adaptorId == -1) { // could not be found and could not be created
					logger.error("writeToDB(): Connectivity Adapter neither exists nor can be created! " + ci.toString());

					failedDeviceSet.add(device.adaptorName + ";" + device.domainName + ";" + device.extension);
					continue;
				}

				// data of domain (name)
				DataDomain domain = device.getDataDomain();
				int domainId = dbConnector.addDomain(domain);
				if (domainId == -1) { // could not be found and could not be created
					logger.error("writeToDB(): Domain neither exists nor can be created! " + domain.toString());

					failedDeviceSet.add(device.adaptorName + ";" + device.domainName + ";" + device.extension);
					continue;
				}

				int cidomId = dbConnector.addCidom(adaptorId, domainId);
				if (cidomId == -1) { // cidom cannot be founnd and cannot be created
					logger.error("writeToDB(): Cidom id neither exists nor can be created for: [adaptorId: " + adaptorId + ", domainId: " + domainId + "]");

					failedDeviceSet.add(device.adaptorName + ";" + device.domainName + ";" + device.extension);
					continue;
				}

				// An existing device is reused and not counted as imported, so allDevices can
				// exceed importedDevices plus failures.
				int deviceId = dbConnector.existsDevice(cidomId, device.extension);
				if (deviceId == -1) { // device does not exist
					deviceId = dbConnector.addDevice(cidomId, device.extension, device.password, device.deviceType, device.language);
					if (deviceId == -1) {
						logger.error("writeToDB(): Device cannot be created. [extension: " + device.extension + "]");

						failedDeviceSet.add(device.adaptorName + ";" + device.domainName + ";" + device.extension);
						continue;
					}

					importedDevices++;
				}

				if (device.buttonEntryList != null) {		
					// Entries are separated by '&', each as number@name#description#url; for
					// example "3@Dir#Directory#u" binds app Dir to button 3.
					String[] buttonConfig = device.buttonEntryList.split("&");		
					for (int i = 0; i < buttonConfig.length; i++) {	
						try {
							String[] appInfo = buttonConfig[i].split("@");
							String buttonNumber = appInfo[0].trim();
							String[] appDetails = appInfo[1].split("#");
							String appName = appDetails[0];
							String appDescription = appDetails[1];
							String appURL = appDetails[2];

							int xmlAppId = dbConnector.addXmlApp(new DataXmlAppl(-1, appName, appDescription, appURL));
							if( xmlAppId == -1) { // could not be found and could not be created
								logger.error("writeToDB(): Application neither exists nor can be created. [name: " + appName + ", description: " + appDescription + ", url: " + appURL + "]");
	
								failedDeviceSet.add(device.adaptorName + ";" + device.domainName + ";" + device.extension);
							}
							else if (!dbConnector.addButton(deviceId, Integer.parseInt(buttonNumber), xmlAppId)) { // even button assignment cannot be created
								logger.error("writeToDB(): Button assignment nor exists nor can be created! [deviceId: " + deviceId + ", button number: " + buttonNumber + ", application id: " + xmlAppId + "]");
	
								failedDeviceSet.add(device.adaptorName + ";" + device.domainName + ";" + device.extension);
							}
						}
						catch (RuntimeException e) { // a malformed button entry
							logger.error("writeToDB(): Button entry [" + buttonConfig[i] + "] of device [" + device.extension + "] is malformed!", e);

							failedDeviceSet.add(device.adaptorName + ";" + device.domainName + ";" + device.extension);
						}
					}
				} // end of handle button
				else {
					logger.debug("writeToDB(): device [" + device.extension + "] has no button assignment");
				}

				// The value "null@null" is treated the same as no group.
				if (device.group == null || device.group.equals("") || device.group.equals("null@null")) {
					logger.debug("writeToDB(): device [" + device.extension + "] has no group assignment");
				}
				else { // try if clause because of group assignment exception
					try {
						// Group format is name@description#ldap1#ldap2...; with no '#', split
						// returns the whole string, and the equality test below detects that.
						String[] groupStrComp = device.group.split("#"); // current separator for ldap configurations
						boolean LDAPconfigExist = true;
						if (groupStrComp[0].equals(device.group)) { // group does not have ldap configurations
							LDAPconfigExist = false;
						}

						String[] groupData = groupStrComp[0].split("@");

						int groupId;
						boolean devGroupAssign = false;
						// The description after '@' is optional and defaults to empty.
						if (groupData.length == 1) { // group does not have a description
							groupId = dbConnector.addLdapGroup(groupData[0], "");
						}
						else {
							groupId = dbConnector.addLdapGroup(groupData[0], groupData[1]);
						}

						if (groupId == -1) { // group cannot be find neither created
							logger.error("writeToDB(): LDAP group neither exists nor can be created. [name: " + groupData[0] + ", description: " + groupData[1] + "]");

							failedDeviceSet.add(device.adaptorName + ";" + device.domainName + ";" + device.extension);
						}
						else { // group exists or was created successfully, try to assign it to device

							// assign group to device
                            devGroupAssign = dbConnector.assignGroupToDevice(deviceId, groupId);
							if (devGroupAssign == false) { // group cannot be assigned to device
								logger.error("writeToDB(): LDAP group neither exists nor can be assign to device. [name: " + groupData[0] + ", description: " + groupData[1] + "]");

								failedDeviceSet.add(device.adaptorName + ";" + device.domainName + ";" + device.extension);
							}
						}
	
						// LDAP configurations are processed only after the group was assigned to
						// this device.
						if (LDAPconfigExist && devGroupAssign) { // group has LDAP configurations if true
	
							ArrayList<String> ldapList = new ArrayList<String>();
							// Every element after the first is an LDAP configuration name.
							int i = 1;
							while (i < groupStrComp.length) {
								ldapList.add(groupStrComp[i]);
								i++;
							}
	
							ArrayList<Integer> ldapIds = dbConnector.addLdapConfigurations(ldapList);
							if (ldapIds.isEmpty()) { // ldapConfigs cannot be found neither created
								logger.error("writeToDB(): LDAP configurations neither exists nor can be created. [name: " + groupData[0] + ", description: " + groupData[1] + "]");
	
								failedDeviceSet.add(device.adaptorName + ";" + device.domainName + ";" + device.extension);
								continue;
							}
	
							// LDAP names are recorded as used only once their configurations were
							// found or created.
							for (String ldap: ldapList) { // collect all ccs context names used for incoming group
								usedLdaps.add(ldap);
							}
							
							// try map groupId with the list of LDAP configs
							boolean groupLdapsAssign = dbConnector.assignLdapsToGroup(groupId, ldapIds);
							if (groupLdapsAssign == false) { // ldapids not registered into the map table
								logger.error("writeToDB(): LDAP configurations neither exists nor can be assign to group. [name: " + groupData[0] + ", description: " + groupData[1] + "]");

								failedDeviceSet.add(device.adaptorName + ";" + device.domainName + ";" + device.extension);
							}
	
						}
					}
					catch(Exception e) {
						logger.error("writeToDB(): Ldap group assignment to device [" + device.extension + "] generated an exception!", e);

						failedDeviceSet.add(device.adaptorName + ";" + device.domainName + ";" + device.extension);
						continue;
					}			
				}
			} // for loop

			dbConnector.closeConnection();
		} // if
		else {
			logger.fatal("writeToDB(): connection to the temporary database failed!");
			return null;
		}

		// generate output stats
		return new DataImportStat(importedDevices, allDevices, failedDeviceSet, usedLdaps);
	}


	/**
	 * Copies the temp database over the original; it is shared by doGet and doImport and reports
	 * an IOException as false.
	 */
	private boolean replaceOriginalDb()
	{
		try {
			ImportExportUtil.copy(new File(tmpDBPath), srcDB);// replace original database with the modified in tmp dir
			return true;
		}
		catch (IOException e) {
			logger.fatal("replaceOriginalDb(): IOException occured during replacing original database. " + e);
			return false;
		}
	}


	/**
	 * Only a non-empty extension is required; other fields are checked later by the database
	 * steps.
	 */
	private boolean isValid(DataCsvDevice csvDevice)
	{
		if (csvDevice.extension == null || csvDevice.extension.equals("")) {
			return false;
		}

		return true;
	}
}
