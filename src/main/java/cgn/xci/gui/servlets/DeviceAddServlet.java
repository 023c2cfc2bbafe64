/*
 * Adds one device, or a numeric range of devices, under the adaptor and domain chosen in a form,
 * together with their button assignments and an optional user-group mapping, and then notifies a
 * separate HTTP receiver about each new device. doGet prepares the form by storing every user
 * group in the session and redirecting to device_add.jsp. doPost runs in a fixed order: login
 * check, import-lock check, domain lookup, duplicate check, device insert, re-reading the new ids,
 * button and group inserts, and then, once the connection is closed, the notifications. Results
 * are reported through session attributes set before each redirect.
 */
package cgn.xci.gui.servlets;

import cgn.msg.xml.xci.AddDevice;
import cgn.msg.xml.xci.ButtonEntry;
import cgn.msg.xml.xci.ButtonEntryList;
import cgn.msg.xml.xci.ResponseType;
import cgn.msg.xml.xci.StatusResponse;
import cgn.xci.gui.beans.ConfigBean;
import cgn.xci.gui.src.CheckLoggedStatus;
import cgn.xci.gui.src.DBLock;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class DeviceAddServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(DeviceAddServlet.class);

	/**
	 * Read once from ConfigBean when the servlet instance is built.
	 */
	int httpReceiverPort = 0;

	public DeviceAddServlet() {
		super();
		ConfigBean configBean = ConfigBean.getInstance();
		httpReceiverPort = configBean.getHttpReceiverPort();
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		CheckLoggedStatus c = new CheckLoggedStatus();
		if (c.isLoggedIn(request) != true) {
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
			return;
		}

		// The session is created if it is missing, because the group list is stored there for the
		// next page.
		HttpSession s = request.getSession(true);
		Statement stmt = null;
		Connection dbcon = null;
		ResultSet rs = null;
		try {
			Class.forName("org.sqlite.JDBC");
			dbcon = DriverManager.getConnection("jdbc:sqlite:"+ConfigBean.getInstance().getCoreDbNameAndPath());
			stmt = dbcon.createStatement();
			String query = "SELECT * FROM tbl_ldap_usr_grp";
			rs = stmt.executeQuery(query);
			ArrayList<ArrayList<String>> userGroups = new ArrayList<ArrayList<String>>();
			while (rs.next()) {
				ArrayList<String> temp = new ArrayList<String>();

				// Each group becomes a three-element list of [id as text, name, desc], added in
				// the order the table returns its rows.
				temp.add(String.valueOf(rs.getInt("id")));
				temp.add(rs.getString("name"));
				temp.add(rs.getString("desc"));

				userGroups.add(temp);
			}
			s.setAttribute("allUserGroups", userGroups);
			s.removeAttribute("setUserGroup");

		} catch (SQLException sqle) {
			logger.error("doGet(): SQL Exception occured durring the user group query!");
		} catch (ClassNotFoundException e) {
			logger.error("doGet(): org.sqlite.JDBC could not be loaded!");
		} finally {
			try {
				if (rs != null) 
					rs.close();
				if (dbcon != null) 
					dbcon.close();
			} catch (Exception e) {
				logger.error("doGet(): error while closing resources!");
			}

		}

		response.sendRedirect("device_add.jsp");
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		CheckLoggedStatus c = new CheckLoggedStatus();
		if (c.isLoggedIn(request) != true) {
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
			return;
		}

		HttpSession s = request.getSession(true);
		// While DBLock reports a lock, no connection is opened and nothing is written; the user
		// gets a wait message instead.
		DBLock dbLock = new DBLock();
		if (dbLock.isDBLocked() == true) {
			logger.error("doPost(): database is locked, device cannot be added!");
			s.setAttribute("DeviceAddServletResponse", "A running import locks the database, please wait while it finishes.");
			response.sendRedirect("device_add.jsp");
			return;
		}

		boolean added = false;
		Statement stmt = null;
		Connection dbcon = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		// Stays 0 unless the single-device path finds the newly inserted row; the range path uses
		// insertedIdsExtMap instead.
		int lastInsertId = 0;
		// In range mode this maps each newly inserted device id to its numeric extension; it is
		// filled only after the insert.
		Map<Integer, Integer> insertedIdsExtMap = null;

		String adaptorId = null;
		String domainId = null;
		String extension = null;
		Boolean useRange = false;
		String fromExtension = null;
		String toExtension = null;
		String password = null;
		String deviceType = null;
		String language = null;
		String[] addedButtons = null;
		String userGroupId = null;
		// Holds the extensions inside the range that already exist. The duplicate check collects
		// them, and they are excluded from the inserts and from the later id lookup.
		List<Integer> skipExtensionsList = new ArrayList<Integer>();

		try {
			Class.forName("org.sqlite.JDBC");
			dbcon = DriverManager.getConnection("jdbc:sqlite:"+ConfigBean.getInstance().getCoreDbNameAndPath());
			stmt = dbcon.createStatement();
			adaptorId = request.getParameter("capInsides");
			domainId = request.getParameter("domains");
			// The mere presence of the useRange parameter switches to range mode. In range mode
			// extension stays null; in single mode fromExtension and toExtension stay null.
			if(request.getParameter("useRange") != null){
				useRange = true;
				fromExtension = request.getParameter("fromExtension");
				toExtension = request.getParameter("toExtension");
			}
			else{
				extension = request.getParameter("extension");
			}
			password = request.getParameter("password");
			deviceType = request.getParameter("deviceType");
			language = request.getParameter("language");
			userGroupId = request.getParameter("usergroup");

			// Select the cidom id from tbl_ci_domain to which the new device must be
			// inserted later
			String query = "select cidom_id from tbl_ci_domain where ci_id=? and domain_id=?;";
			// The cidom_id ties the chosen adaptor (capInsides) and domain to a row of
			// tbl_ci_domain; every new device row stores it.
			PreparedStatement cidomStmt = dbcon.prepareStatement(query);
			cidomStmt.setString(1, adaptorId);
			cidomStmt.setString(2, domainId);
			rs = cidomStmt.executeQuery();
			// Only the first matching row's id is used.
			rs.next();
			int cidom_id = rs.getInt(1);
			if (rs != null) {
				rs.close();
			}

			// Check whether the device(s) already exist in tbl_device
			String devQuery = null;
			PreparedStatement devStmt = null;
			if(!useRange){
				devQuery = "SELECT COUNT(*) from tbl_device WHERE cidom_id=? and extension=?";
				devStmt = dbcon.prepareStatement(devQuery);
				devStmt.setInt(1, cidom_id);
				devStmt.setString(2, extension);
			}
			else{
				// The stored extension is cast to a number so that the range check compares it
				// numerically.
				devQuery = "SELECT COUNT(*) from tbl_device WHERE cidom_id=? and cast(extension as NUMERIC) BETWEEN ? AND ?";
				devStmt = dbcon.prepareStatement(devQuery);
				devStmt.setInt(1, cidom_id);
				devStmt.setString(2, fromExtension);
				devStmt.setString(3, toExtension);
			}
			ResultSet devRes = devStmt.executeQuery();
			
			// A COUNT(*) of one or more counts as a duplicate; an empty result counts as none.
			boolean alreadyExists = devRes.next() && devRes.getInt(1) >= 1;
			devRes.close();
			
			if (alreadyExists) {
				// A single duplicate ends the request with a warning. A range keeps going and
				// skips only the extensions that are taken.
				if(!useRange){
					s.setAttribute("DeviceAddServletWarning", "Device already exists: " + extension);
					response.sendRedirect("device_add.jsp");
					return;
				}
				else{
					devQuery = "SELECT device_id, extension from tbl_device WHERE cidom_id=? and cast(extension as NUMERIC) BETWEEN ? AND ?";
					PreparedStatement skipStmt = dbcon.prepareStatement(devQuery);
					skipStmt.setInt(1, cidom_id);
					skipStmt.setString(2, fromExtension);
					skipStmt.setString(3, toExtension);
					ResultSet rs_dev = skipStmt.executeQuery();
					logger.info("The following extensions are already configured:");
					while(rs_dev.next()){
						logger.info("Will skip: Device id: " + rs_dev.getInt("device_id") + " Extension: " + rs_dev.getInt("extension"));
						skipExtensionsList.add(rs_dev.getInt("extension"));
					}
					// Stops only when every extension in the range is taken. For example, range
					// 100..104 with all five present gives a size of 5 == 104 - 100 + 1; with only
					// 101 and 103 present the size is 2, and the other three are still added.
					if(skipExtensionsList.size() == (Integer.parseInt(toExtension) - Integer.parseInt(fromExtension) + 1)){
						s.setAttribute("DeviceAddServletWarning", "Devices already exists in range: [" + fromExtension + "," + toExtension + "]");
						response.sendRedirect("device_add.jsp");
						return;
					}
				}
			}
		
			String insert = null;
			
			PreparedStatement insertStmt = null;
			if(!useRange){
				insert = "insert into tbl_device VALUES(NULL,?,?,?,?,?);";
				insertStmt = dbcon.prepareStatement(insert);
				insertStmt.setInt(1, cidom_id);
				insertStmt.setString(2, extension);
				insertStmt.setString(3, password);
				insertStmt.setString(4, deviceType);
				insertStmt.setString(5, language);
			}
			else{
				// Builds one multi-row INSERT with a five-placeholder group for each free
				// extension. For 100..104 minus 101 and 103 that is three groups and fifteen bound
				// values.
				String values = "";
				List<Integer> insertExtensions = new ArrayList<Integer>();
				for (int ext = Integer.parseInt(fromExtension); ext <= Integer.parseInt(toExtension); ext++) {
					if (!skipExtensionsList.contains(ext)){
						values += "(NULL,?,?,?,?,?),";
						insertExtensions.add(ext);
					}
				}
				// Reached when the range has no free extension, for example when fromExtension is
				// greater than toExtension, so the loop never runs.
				if (insertExtensions.isEmpty()) {
					s.setAttribute("DeviceAddServletWarning", "No extension in range: [" + fromExtension + "," + toExtension + "]");
					response.sendRedirect("device_add.jsp");
					return;
				}
				// Drops the trailing comma after the last group and ends the statement.
				values = values.substring(0, values.length()-1) + ";";
				insert = "insert into tbl_device VALUES" + values;
				insertStmt = dbcon.prepareStatement(insert);
				int idx = 1;
				// Values are bound in the same order in which the groups were appended, so each
				// group receives its own extension.
				for (int ext : insertExtensions) {
					insertStmt.setInt(idx++, cidom_id);
					insertStmt.setString(idx++, String.valueOf(ext));
					insertStmt.setString(idx++, password);
					insertStmt.setString(idx++, deviceType);
					insertStmt.setString(idx++, language);
				}
			}
			insertStmt.execute();
			// The insert requests no generated keys, so the new ids are found by selecting rows
			// that match the inserted values.
			insertedIdsExtMap = new HashMap<Integer, Integer>();
			if(!useRange){
				// In single mode the first row matching all five values supplies the new device
				// id.
				String query2 = "select device_id from tbl_device where cidom_id=?"
						+ " and extension=?"
						+ " and password=?"
						+ " and device_type=?"
						+ " and language=?";
				PreparedStatement selectStmt = dbcon.prepareStatement(query2);
				selectStmt.setInt(1, cidom_id);
				selectStmt.setString(2, extension);
				selectStmt.setString(3, password);
				selectStmt.setString(4, deviceType);
				selectStmt.setString(5, language);
				rs2 = selectStmt.executeQuery();
				if (rs2.next()) {
					lastInsertId = rs2.getInt(1);
				}
			}
			else{
				String query2 = "select device_id, extension from tbl_device where cidom_id=?"
					+ " and cast(extension as NUMERIC) BETWEEN ? AND ?"
					+ " and password=?"
					+ " and device_type=?"
					+ " and language=?";
				PreparedStatement selectStmt = dbcon.prepareStatement(query2);
				selectStmt.setInt(1, cidom_id);
				selectStmt.setString(2, fromExtension);
				selectStmt.setString(3, toExtension);
				selectStmt.setString(4, password);
				selectStmt.setString(5, deviceType);
				selectStmt.setString(6, language);
				rs2 = selectStmt.executeQuery();
				// Rows for skipped extensions also match the range query, so they are filtered out
				// here. For 100..104 with 101 and 103 existing, the map ends up with the ids for
				// 100, 102 and 104.
				while (rs2.next()) {
					if (!skipExtensionsList.contains(rs2.getInt("extension"))){
						insertedIdsExtMap.put(rs2.getInt("device_id"), rs2.getInt("extension"));
					}
				}
			}

			if (rs2 != null) {
				rs2.close();
			}

			// buttons and the group go to the inserted devices, so a range without any found gets none
			boolean devicesFound = !useRange || !insertedIdsExtMap.isEmpty();
			addedButtons = request.getParameterValues("addedButtons");
			if (addedButtons != null && addedButtons.length != 0 && devicesFound) {
				String[] splittedMember;
				for (int i = 0; i < addedButtons.length; i++) {
					// Each entry has the form "buttonNumber:applicationId"; for example, "3:7"
					// gives button 3 and application 7.
					splittedMember = addedButtons[i].split(":");
					String insertTblButton = null;
					PreparedStatement buttonStmt = null;
					// In single mode each button is one row for lastInsertId. In range mode one
					// multi-row insert per button writes it to every new device, so N buttons over
					// M devices give N statements of M rows each.
					if(!useRange){
						insertTblButton = "insert into tbl_button VALUES(?,?,?);";
						buttonStmt = dbcon.prepareStatement(insertTblButton);
						buttonStmt.setInt(1, lastInsertId);
						buttonStmt.setString(2, splittedMember[0]);
						buttonStmt.setString(3, splittedMember[1]);
					}
					else{
						String values = "";
						List<Integer> buttonDeviceIds = new ArrayList<Integer>(insertedIdsExtMap.keySet());
						for(int j = 0; j < buttonDeviceIds.size(); j++){
							values += "(?,?,?),";
						}
						values = values.substring(0, values.length()-1) + ";";
						insertTblButton = "insert into tbl_button VALUES" + values;
						buttonStmt = dbcon.prepareStatement(insertTblButton);
						int idx = 1;
						for(int ins_id : buttonDeviceIds){
							buttonStmt.setInt(idx++, ins_id);
							buttonStmt.setString(idx++, splittedMember[0]);
							buttonStmt.setString(idx++, splittedMember[1]);
						}
					}
					buttonStmt.executeUpdate();
				}
			}

			// The button description is built only at debug level. Otherwise it stays "[" and is
			// used only by the debug calls below.
			String buttons = "[";
			if (logger.isDebugEnabled()) {
				if (addedButtons != null && addedButtons.length != 0) {
					String[] splitted;
					for (int i = 0; i < addedButtons.length; i++) {
						splitted = addedButtons[i].split(":");
						buttons = buttons + "Button number: " + splitted[0]
								+ ", application Id: " + splitted[1] + "; ";
					}
					buttons += "]";
				} else
					buttons = "empty";
			}
			// "Not assigned" is the form value for no group; that value, or a missing parameter,
			// skips the mapping insert.
			if(userGroupId != null && !"Not assigned".equals(userGroupId) && devicesFound){
				String sql = null;
				PreparedStatement groupStmt = null;
				if(!useRange){
					sql = "INSERT INTO tbl_usrgrp_device_map VALUES (?, ?);";
					groupStmt = dbcon.prepareStatement(sql);
					// The device id and the group id are both bound as strings, device first.
					groupStmt.setString(1, String.valueOf(lastInsertId));
					groupStmt.setString(2, userGroupId);
				}
				else{
					String values = "";
					List<Integer> groupDeviceIds = new ArrayList<Integer>(insertedIdsExtMap.keySet());
					for(int j = 0; j < groupDeviceIds.size(); j++){
						values += "(?, ?),";
					}
					values = values.substring(0, values.length()-1) + ";";
					sql = "INSERT INTO tbl_usrgrp_device_map VALUES " + values;
					groupStmt = dbcon.prepareStatement(sql);
					int idx = 1;
					for(int ins_id : groupDeviceIds){
						groupStmt.setString(idx++, String.valueOf(ins_id));
						groupStmt.setString(idx++, userGroupId);
					}
				}
				groupStmt.executeUpdate();
			}
			if(!useRange){
				// For logging!
				logger.debug(new StringBuilder()
					.append("New device added! Extension: ").append(extension).append(", ")
					.append("Adaptor Id: ").append(adaptorId).append(", ")
					.append("Domain Id: ").append(domainId).append(", ")
					.append("Device type: ").append(deviceType).append(", ")
					.append("Language: ").append(language).append(", ")
					.append("Button list: ").append(buttons).toString());
			}
			else{
				// Lists the extensions of the new devices in the map's iteration order, which a
				// HashMap does not fix.
				String extensions = "[ ";
				for(int insId : insertedIdsExtMap.keySet()){
					extensions += insertedIdsExtMap.get(insId) + " ";
				}
				extensions += "]";
				
				logger.debug(new StringBuilder()
					.append("New device added! Extensions: ").append(extensions).append(", ")
					.append("Adaptor Id: ").append(adaptorId).append(", ")
					.append("Domain Id: ").append(domainId).append(", ")
					.append("Device type: ").append(deviceType).append(", ")
					.append("Language: ").append(language).append(", ")
					.append("Button list: ").append(buttons).toString());
			}

			// Set only when every step above finished without an SQL or driver exception; it gates
			// both the notifications and the success message.
			added = true;
		} catch (SQLException e) {
			logger.error("DeviceAddServlet.doPost(): SQLException occured during adding new device. Id:"
					+ lastInsertId + ". ", e);
			s.setAttribute("DeviceAddServletWarning", "SQL Exception");
		} catch (ClassNotFoundException e) {
			logger.error("DeviceAddServlet.doPost(): ClassNotFoundException ", e);
			s.setAttribute("DeviceAddServletWarning", "JDBC Error");
		} finally {
			try {
				if (dbcon != null) {
					dbcon.close();
				}
			} catch (SQLException e) {
				logger.error("DeviceAddServlet.doPost(): SQLException occured during closing the database connection. ", e);
			}
		}

		// The notifications are sent only after the connection has been closed in the finally
		// block above.
		if (added) {
			if(!useRange){
				// Notify the HttpReceiver about the device that was added to the database
				AddDevice addDevice = new AddDevice();
				addDevice.setDeviceId(lastInsertId);
				// adaptorId and domainId arrive as text and are parsed to integers for the
				// message.
				addDevice.setAdaptorId(Integer.parseInt(adaptorId));
				addDevice.setDomainId(Integer.parseInt(domainId));
				addDevice.setExtension(extension);
				addDevice.setPassword(password);
				addDevice.setDeviceType(deviceType);
				addDevice.setLanguage(language);
	
				ButtonEntryList buttonEntryList = new ButtonEntryList();
	
				// The button list is rebuilt from the request for the message, and both parts of
				// each entry are parsed as integers.
				if (addedButtons != null && addedButtons.length != 0) {
					String[] splittedMember;
					for (int i = 0; i < addedButtons.length; i++) {
						splittedMember = addedButtons[i].split(":");
						ButtonEntry buttonEntry = new ButtonEntry();
						buttonEntry.setButtonNumber(Integer
								.parseInt(splittedMember[0]));
						buttonEntry.setApplicationId(Integer
								.parseInt(splittedMember[1]));
						buttonEntryList.getButtonEntry().add(buttonEntry);
					}
				}
	
				addDevice.setButtonEntryList(buttonEntryList);
	
				NotificationSenderToHttpReceiver notificationSender = new NotificationSenderToHttpReceiver();
				// The result only decides which debug line is logged; it does not change what the
				// page reports.
				Object result = notificationSender.sendNotification(addDevice);
	
				if ((result instanceof StatusResponse)
						&& ((StatusResponse) result).getAck() == ResponseType.OK) {
					logger.debug("Notification was sent to HttpReceiver and a positive response was received!");
				} else {
					logger.debug("Unknown error occured during sending notification to HttpReceiver");
				}
			}
			else{
				// One AddDevice message is sent for each new device, and each one carries the full
				// button list.
				for(int insId :	insertedIdsExtMap.keySet()){
					// Notify the HttpReceiver about each device that was added to the database
					AddDevice addDevice = new AddDevice();
					addDevice.setDeviceId(insId);
					addDevice.setAdaptorId(Integer.parseInt(adaptorId));
					addDevice.setDomainId(Integer.parseInt(domainId));
					// The extension comes from the map value, the same number that was bound in
					// the insert.
					addDevice.setExtension(insertedIdsExtMap.get(insId).toString());
					addDevice.setPassword(password);
					addDevice.setDeviceType(deviceType);
					addDevice.setLanguage(language);
		
					ButtonEntryList buttonEntryList = new ButtonEntryList();
		
					if (addedButtons != null && addedButtons.length != 0) {
						String[] splittedMember;
						for (int i = 0; i < addedButtons.length; i++) {
							splittedMember = addedButtons[i].split(":");
							ButtonEntry buttonEntry = new ButtonEntry();
							buttonEntry.setButtonNumber(Integer
									.parseInt(splittedMember[0]));
							buttonEntry.setApplicationId(Integer
									.parseInt(splittedMember[1]));
							buttonEntryList.getButtonEntry().add(buttonEntry);
						}
					}
		
					addDevice.setButtonEntryList(buttonEntryList);
		
					NotificationSenderToHttpReceiver notificationSender = new NotificationSenderToHttpReceiver();
					Object result = notificationSender.sendNotification(addDevice);
		
					if ((result instanceof StatusResponse)
							&& ((StatusResponse) result).getAck() == ResponseType.OK) {
						logger.debug("Notification was sent to HttpReceiver and a positive response was received for " + insertedIdsExtMap.get(insId).toString() + " !");
					} else {
						logger.debug("Unknown error occured during sending notification to HttpReceiver");
					}
				}
			}
		}
		
		if(added){
			if(!useRange)
				s.setAttribute("DeviceAddServletResponse", "Device added");
			else{
				// A partially skipped range sets a warning alongside the success message. The
				// message still names the whole requested range, including the skipped extensions.
				if(!skipExtensionsList.isEmpty()){
					s.setAttribute("DeviceAddServletWarning", "Some devices were skipped. " +
							"Check the logs for more details.");
				}
				s.setAttribute("DeviceAddServletResponse", "Devices added. Extension range [" + fromExtension + "," + toExtension + "].");
			}
		}
		
		// Every path that reaches this point, whether it succeeded or failed, returns to the add
		// page.
		response.sendRedirect("device_add.jsp");
	}
}
