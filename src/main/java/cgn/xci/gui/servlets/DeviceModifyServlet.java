/*
 * Handles editing one device. A GET loads the device's row, the list of all user groups and the
 * group the device is mapped to into the session, then redirects to device_modify.jsp. A POST from
 * that page first checks that the new extension is not used by another device of the same adaptor
 * and domain; it then updates the device row, its user-group mapping and its buttons, and sends a
 * ModifyDevice notification to the internal HTTP receiver. Both methods stop with a redirect when
 * the user is not logged in or an import holds the database lock, and results and form values
 * reach the page through session attributes.
 */
package cgn.xci.gui.servlets;

import cgn.msg.xml.xci.ButtonEntry;
import cgn.msg.xml.xci.ButtonEntryList;
import cgn.msg.xml.xci.ModifyDevice;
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

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class DeviceModifyServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(DeviceModifyServlet.class);
    /**
     * Read once from ConfigBean when the servlet is constructed.
     */
    int httpReceiverPort = 0;
	public DeviceModifyServlet() {
    	ConfigBean configBean = ConfigBean.getInstance();
    	this.httpReceiverPort = configBean.getHttpReceiverPort();
    }

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		CheckLoggedStatus c = new CheckLoggedStatus();
		if(!c.isLoggedIn(request)){
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
		} else {
			HttpSession s = request.getSession(true);
			DBLock dbLock = new DBLock();
			if(dbLock.isDBLocked()) {
				logger.error("doGet(): database is locked, device cannot be modified!");
				s.setAttribute("DeviceModifyServletResponse", "A running import locks the database, please wait while it finishes.");
				s.setAttribute("prevPage", "servlet");
				response.sendRedirect("device_search.jsp");
				return;
			}
			// The device id is stored as given; domainId, adaptorName and adaptorId are not looked
			// up here but copied straight from the request into the session for the page.
			String deviceId = request.getParameter("id").trim(); 
			String domainId = request.getParameter("domainId");
			String adaptorName = request.getParameter("adaptorName");
			String adaptorId = request.getParameter("adaptorId");
			
			ResultSet rs = null;
			Connection dbcon = null;
			try {
				Class.forName("org.sqlite.JDBC");
				dbcon = DriverManager.getConnection("jdbc:sqlite:" + ConfigBean.getInstance().getCoreDbNameAndPath());
				Statement stmt = null;
				stmt = dbcon.createStatement();
				
				/*Select and set to session Device*/
				String query = "select * from tbl_device where device_id=?;";
				PreparedStatement deviceStmt = dbcon.prepareStatement(query);
				deviceStmt.setString(1, deviceId);
				rs = deviceStmt.executeQuery();
				// Only the first matching row is read; its columns fill the session attributes
				// that the modify form shows.
				rs.next(); 
				s.setAttribute("device_id",deviceId);
				s.setAttribute("extension",rs.getString("extension"));
				s.setAttribute("password",rs.getString("password"));
				s.setAttribute("device_type",rs.getString("device_type"));
				s.setAttribute("language",rs.getString("language"));
				s.setAttribute("domainId", domainId);
				s.setAttribute("adaptorName", adaptorName);
				s.setAttribute("adaptorId", adaptorId);
				
				/*Select and set to session user group list*/
				query = "SELECT * FROM tbl_ldap_usr_grp";
				rs = stmt.executeQuery(query);
				// Each group becomes a three-item list of id (as a string), name and description,
				// in the order the query returns them.
				ArrayList<ArrayList<String>> userGroups = new ArrayList<ArrayList<String>>();			
				while(rs.next()) {
					ArrayList<String> temp = new ArrayList<String>();
					temp.add(String.valueOf(rs.getInt("id")));
					temp.add(rs.getString("name"));
					temp.add(rs.getString("desc"));
					userGroups.add(temp);
				}
				s.setAttribute("allUserGroups", userGroups);
				
				/*Select and set to session that user group that the device etc. is assigned to*/
				s.removeAttribute("setUserGroup");
				query = "SELECT grp_id FROM tbl_usrgrp_device_map WHERE device_id =?";
				PreparedStatement groupStmt = dbcon.prepareStatement(query);
				groupStmt.setString(1, deviceId);
				rs = groupStmt.executeQuery();
				// Only the first mapping row is used; a device with no mapping leaves setUserGroup
				// unset.
				if(rs.next()){
					s.setAttribute("setUserGroup", String.valueOf(rs.getInt("grp_id")));
				}
				if(rs != null){
					rs.close();
				}
			} catch (SQLException e) {
				logger.error("DeviceModifyServlet.doGet(): SQLException occured during modifying device! Id:" + deviceId + ". ", e);
			} catch (ClassNotFoundException e) {
				logger.error("DeviceModifyServlet.doGet(): ClassNotFoundException ", e);
			} finally {
				try {
					if(dbcon != null){
						dbcon.close();
					}
				} catch (SQLException e) {
					logger.error("DeviceModifyServlet.doGet(): SQLException occured during closing the database connection. ", e);
				}
			}
			// The redirect happens even after a database error, and any attributes set before the
			// error stay in the session.
			response.sendRedirect("device_modify.jsp");
		}
	}

 
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		CheckLoggedStatus c = new CheckLoggedStatus();
		if(!c.isLoggedIn(request)){
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
		} else {
			// device_id comes from the form as a number; the lock check follows, so a locked
			// database returns to device_modify.jsp with only the wait message.
			int deviceId = Integer.parseInt(request.getParameter("device_id"));
			boolean modified = false;
			HttpSession s = request.getSession(true);
			DBLock dbLock = new DBLock();
			if(dbLock.isDBLocked()) {
				logger.error("doPost(): database is locked, device cannot be modified!");
				s.setAttribute("DeviceModifyServletResponse", "A running import locks the database, please wait while it finishes.");
				response.sendRedirect("device_modify.jsp");
				return;
			}
			String extension = request.getParameter("extension");
			String password = request.getParameter("password");
			String deviceType = request.getParameter("deviceType");
			String language = request.getParameter("language");
			String domainId = request.getParameter("domain_id");
			String adaptorId = request.getParameter("adaptor_id");
			String userGroupId = request.getParameter("usergroup");
			String[] buttons = null;
			Connection dbcon = null;
			try {
				Class.forName("org.sqlite.JDBC");
				// The connection keeps JDBC's default auto-commit, so each update, delete and
				// insert below takes effect as soon as it runs.
				dbcon = DriverManager.getConnection("jdbc:sqlite:" + ConfigBean.getInstance().getCoreDbNameAndPath());
				/*Check if device extension already exists*/
				String query ="select cidom_id from tbl_ci_domain where ci_id=? and domain_id=?;";
				PreparedStatement stmt = dbcon.prepareStatement(query);
				stmt.setString(1, adaptorId);
				stmt.setString(2, domainId);
				ResultSet rs = stmt.executeQuery();
				rs.next();
				int cidom_id = rs.getInt(1);
				if(rs != null) {
					rs.close();
				}
				// Counts devices in the same cidom_id that have the wanted extension, leaving this
				// device out so that saving it with its own unchanged extension is allowed. For
				// example, keeping extension 100 on device 7 counts 0, while taking 100 from
				// device 8 counts 1.
				String devQuery = "SELECT COUNT(*) from tbl_device WHERE cidom_id=? "
						+ "and extension=? and device_id != ?";
				stmt = dbcon.prepareStatement(devQuery);
				stmt.setInt(1, cidom_id);
				stmt.setString(2, extension);
				stmt.setInt(3, deviceId);
				ResultSet devRes = stmt.executeQuery();
				// executeQuery returns only one row, with the number of other devices that have this extension
				boolean alreadyExists = devRes.next() && devRes.getInt(1) >= 1;
				devRes.close();
				stmt.close();
				if(alreadyExists) {
					// device already existing
					s.setAttribute("DeviceModifyServletResponse", "Device already exists: " + extension);
					// reset not-edited fields to original values
					s.setAttribute("extension", request.getParameter("orig_extension"));
					s.setAttribute("password", request.getParameter("orig_password"));
					s.setAttribute("device_type", request.getParameter("orig_device_type"));
					s.setAttribute("language", request.getParameter("orig_language"));
					s.setAttribute("setUserGroup", request.getParameter("orig_setUserGroup"));
					// Returning here leaves the database unchanged, since the update below has not
					// run yet; only the orig_* values and the message reach the page.
					response.sendRedirect("device_modify.jsp");
					return;
				}
				//if it does not then continue modifying..
				String updateDevice = "update tbl_device set extension=?,"
										+ "password=?,"
										+ "device_type=?,"
										+ "language =? where device_id=?;";
				stmt = dbcon.prepareStatement(updateDevice);
				stmt.setString(1, extension);
				stmt.setString(2, password);
				stmt.setString(3, deviceType);
				stmt.setString(4, language);
				stmt.setInt(5, deviceId);
				stmt.executeUpdate();
				//check if user group is assigned
				PreparedStatement mapStmt;
				// The literal "Not assigned" from the form removes the device's group mapping. Any
				// other value is taken as a group id and either updates the device's existing
				// mapping or, when it has none, inserts one.
				if(userGroupId.equals("Not assigned")){
					mapStmt = dbcon.prepareStatement("DELETE from tbl_usrgrp_device_map WHERE device_id=? ");
					mapStmt.setInt(1, deviceId);
				}else{
					PreparedStatement selectStmt = dbcon.prepareStatement("select * from tbl_usrgrp_device_map where device_id=? ");
					selectStmt.setInt(1, deviceId);
					rs = selectStmt.executeQuery();
					if(rs.next()){
						mapStmt = dbcon.prepareStatement("update tbl_usrgrp_device_map set grp_id=? where device_id=? ");
						mapStmt.setString(1, userGroupId);
						mapStmt.setInt(2, deviceId);
					}else{
						// The insert gives values by position, device id first and group id
						// second, so it depends on that column order in tbl_usrgrp_device_map.
						mapStmt = dbcon.prepareStatement("insert into tbl_usrgrp_device_map VALUES (?, ?)");
						mapStmt.setInt(1, deviceId);
						mapStmt.setString(2, userGroupId);
					}
					rs.close();
				}
				mapStmt.executeUpdate();
				
				// Buttons are replaced, not merged: all of the device's rows are deleted and the
				// submitted list is inserted afresh, so an empty or missing addedButtons leaves
				// the device with no buttons.
				String delete = "delete from tbl_button where device_id=?;";
				stmt = dbcon.prepareStatement(delete);
				stmt.setInt(1, deviceId);
				stmt.executeUpdate();

				buttons = request.getParameterValues("addedButtons");
				if(buttons != null){
					for (int i = 0; i < buttons.length; i++) {
						// Each entry has the form buttonNumber:applicationId; for example "3:17"
						// stores button 3 with application 17, both as strings.
						String splitted[] = buttons[i].split(":");
						String insert = "insert into tbl_button VALUES(?, ?, ?);";
						stmt = dbcon.prepareStatement(insert);
						stmt.setInt(1, deviceId);
						stmt.setString(2, splitted[0]);
						stmt.setString(3, splitted[1]);
						stmt.executeUpdate();
					}
				}
				// Write the modified device to the debug log
				String buttonsToLog = "[";
				// The button text is assembled only when debug logging is on and buttons were
				// sent, so the work is skipped in normal operation.
				if(logger.isDebugEnabled() && buttons != null) {	
					for(int i = 0; i < buttons.length; i++){
						String splitted[] = buttons[i].split(":");
						buttonsToLog = buttonsToLog + "Button number: " + splitted[0] + ", application Id: " + splitted[1] + "; ";
					}
					buttonsToLog = buttonsToLog + "]";
				}
				logger.debug("Device modified! Device Id: " + deviceId + ", Extension: " + extension + ", Device type: " + deviceType + ", Language: " + language + ", Button list: " + buttonsToLog);
				// Reached only when every statement above ran without an exception.
				modified = true;
			} catch(SQLException e) {
				logger.error("DeviceModifyServlet.doPost(): SQLException occured during modifying device. Id" + deviceId + ".", e);
				s.setAttribute("DeviceModifyServletResponse", "Error");
			}catch(ClassNotFoundException e) {
				logger.error("DeviceModifyServlet.doPost(): ClassNotFoundException ", e);
				s.setAttribute("DeviceModifyServletResponse", "JDBC Error");
			} finally {
				try {
					if(dbcon != null){
						dbcon.close();
					}
				} catch (SQLException e) {
					logger.error("DeviceModifyServlet.doPost(): SQLException occured during closing the database connection. ", e);
				}
			}
			
			// The notification repeats the stored values, with buttons, domain id and adaptor id
			// parsed to integers; the receiver's answer is only logged and does not change the
			// message shown to the user.
			if(modified == true){
				//Send notification to internal http receiver
				ModifyDevice modifyDevice = new ModifyDevice();
				ButtonEntryList buttonEntryList = new ButtonEntryList();
				// An empty ButtonEntryList is still attached when no buttons were sent.
				if(buttons !=null && buttons.length!=0){
					for(int i=0; i< buttons.length; i++){
						String splittedMember[] = buttons[i].split(":");
						ButtonEntry buttonEntry = new ButtonEntry();
						buttonEntry.setButtonNumber(Integer.parseInt(splittedMember[0]));
						buttonEntry.setApplicationId(Integer.parseInt(splittedMember[1]));
						buttonEntryList.getButtonEntry().add(buttonEntry);
					}
				}
				modifyDevice.setDeviceId(deviceId);
				modifyDevice.setButtonEntryList(buttonEntryList);
				modifyDevice.setPassword(password);
				modifyDevice.setDeviceType(deviceType);
				modifyDevice.setLanguage(language);
				modifyDevice.setExtension(extension);
				modifyDevice.setDomainId(Integer.parseInt(domainId));
				modifyDevice.setAdaptorId(Integer.parseInt(adaptorId));
				NotificationSenderToHttpReceiver notificationSender = new NotificationSenderToHttpReceiver();
				Object result = notificationSender.sendNotification(modifyDevice);
				
				if(result instanceof StatusResponse && ((StatusResponse)result).getAck() == ResponseType.OK) {
					logger.debug("Notification was sent to HttpReceiver and a positive response was received!");
				} else {
					logger.debug("Unknown error occured during sending notification to HttpReceiver");
				}
			}
			if(modified == true){
				s.setAttribute("DeviceModifyServletResponse", "Device successfully modified");
			}
			// The submitted values are put back into the session on success and on error, so
			// device_modify.jsp shows what the user entered.
			s.setAttribute("extension",request.getParameter("extension"));
			s.setAttribute("password",request.getParameter("password"));
			s.setAttribute("device_type",request.getParameter("deviceType"));
			s.setAttribute("language",request.getParameter("language"));
			s.setAttribute("setUserGroup", request.getParameter("usergroup"));
			response.sendRedirect("device_modify.jsp");
		}
		
	}

}
