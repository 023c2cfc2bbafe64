/*
 * Adds a domain from a POST form. After the login and import-lock checks, it inserts the eight
 * fields into tbl_domain and reads back the new domain's id by selecting a row with exactly those
 * field values. It then sends an AddDomain notification with that id to the internal HTTP
 * receiver. The outcome reaches domain_show.jsp only through the DomainAddServletResponse session
 * attribute.
 */
package cgn.xci.gui.servlets;

import cgn.msg.xml.xci.AddDomain;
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

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class DomainAddServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(DomainAddServlet.class);

    /**
     * Read once from ConfigBean when the servlet is constructed.
     */
    int httpReceiverPort = 0;
	public DomainAddServlet() {
    	ConfigBean configBean = ConfigBean.getInstance();
    	this.httpReceiverPort = configBean.getHttpReceiverPort();
    }

	/**
	 * GET does not add domains; it always redirects to the login page with the log-in message.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.sendRedirect("index.jsp?errorMsg=Log in please!");
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		CheckLoggedStatus c = new CheckLoggedStatus();
		if(!c.isLoggedIn(request)){
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
		}else {
			// The session is created if needed, since the lock message and the result are passed
			// to domain_show.jsp through it.
			HttpSession s = request.getSession(true);
			DBLock dbLock = new DBLock();
			if(dbLock.isDBLocked()) {
				logger.error("doPost(): database is locked, domain cannot be added!");
				s.setAttribute("DomainAddServletResponse", "A running import locks the database, please wait while it finishes.");
				response.sendRedirect("domain_show.jsp");
				return;
			}
			boolean added = false;
			ResultSet rs = null;
			Connection dbcon = null;
			String name = request.getParameter("name");
			String countryCode = request.getParameter("countryCode");
			String natPrefix = request.getParameter("natPrefix");
			String internatPrefix = request.getParameter("internatPrefix");
			String outsideLineAccess = request.getParameter("outsideLineAccess");
			String mainNumber = request.getParameter("mainNumber");
			String areaCode = request.getParameter("areaCode");
			String vnr = (request.getParameter("vnr") == "") ? "" : request.getParameter("vnr");
			// Stays 0 if the lookup below finds no row, and that 0 is then sent in the
			// notification.
			int lastInsertId = 0;
			try {
				Class.forName("org.sqlite.JDBC");
				dbcon = DriverManager.getConnection("jdbc:sqlite:" + ConfigBean.getInstance().getCoreDbNameAndPath());
				// The first column is given NULL and the remaining eight placeholders follow the
				// table's column order, with area code before main number; the id is learned
				// afterwards from the select.
				String insert = "insert into tbl_domain VALUES(NULL,?,?,?,?,?,?,?,?);";
				PreparedStatement stmt = dbcon.prepareStatement(insert);
				stmt.setString(1, name);
				stmt.setString(2, countryCode);
				stmt.setString(3, natPrefix);
				stmt.setString(4, internatPrefix);
				stmt.setString(5, outsideLineAccess);
				stmt.setString(6, areaCode);
				stmt.setString(7, mainNumber);
				stmt.setString(8, vnr);
				//db is not blocked..
				stmt.execute();
				//get id of inserted domain..
				String query = "select domain_id from tbl_domain where name=? and "
								+ "country_code=? and "
								+ "nat_prefix=? and "
								+ "internat_prefix=? and "
								+ "outside_access =? and "
								+ "area_code=? and "
								+ "main_number=? and "
								+ "vnr=?";
				// The new id is found by matching all eight values, so if an identical domain
				// already exists the query can return several rows, and the first one returned is
				// taken.
				stmt = dbcon.prepareStatement(query);
				stmt.setString(1, name);
				stmt.setString(2, countryCode);
				stmt.setString(3, natPrefix);
				stmt.setString(4, internatPrefix);
				stmt.setString(5, outsideLineAccess);
				stmt.setString(6, areaCode);
				stmt.setString(7, mainNumber);
				stmt.setString(8, vnr);
				rs = stmt.executeQuery();
				if(rs.next()){
					lastInsertId = rs.getInt(1);
				}
				// added is set even when no row matched, since the insert itself succeeded.
				added = true;
				if(rs != null){
					rs.close();
				}
				if(dbcon != null){
					dbcon.close();
				}
				logger.debug("New domain added! Id: " + lastInsertId + ", Name: " + name + 
						", Country code: " + countryCode + ", NatPrefix: " + natPrefix + ", Internat Prefix: " + internatPrefix + 
						", Outside access: " + outsideLineAccess + ", Areac code: " + areaCode + ", Main number: " + mainNumber + ", VNR: " + vnr);
			} catch(SQLException e) {
				logger.error("DomainAddServlet.doPost(): SQLException occured during adding new domain! Name: " + name + ", Country code: " + countryCode + 
						", NatPrefix: " + natPrefix + ", Internat Prefix: " + internatPrefix + ", Outside access: " + outsideLineAccess + 
						", Area code: " + areaCode + ", Main number: " + mainNumber + ", VNR: " + vnr + ". ", e);
				// On an SQL error, whether in the insert or the lookup, only the error message is
				// set and no notification is sent.
				s.setAttribute("DomainAddServletResponse", "SQL Exception!");
			}catch(ClassNotFoundException e) {
				logger.error("DomainAddServlet.doPost(): ClassNotFoundException ", e);
				s.setAttribute("DomainAddServletResponse", "JDBC Error");
			}
			// The notification carries the id read back and the submitted values; its result is
			// only logged, and "Domain added" is set whatever the receiver answered.
			if(added == true){
				//Send notification to internal http receiver
				AddDomain addDomain = new AddDomain();
				addDomain.setDomainId(lastInsertId);
				addDomain.setName(name);
				addDomain.setCountryCode(countryCode);
				addDomain.setNatPrefix(natPrefix);
				addDomain.setInternatPrefix(internatPrefix);
				addDomain.setOutsideAccess(outsideLineAccess);
				addDomain.setMainNumber(mainNumber);
				addDomain.setAreaCode(areaCode);
				addDomain.setVnr(vnr);
				NotificationSenderToHttpReceiver notificationSender = new NotificationSenderToHttpReceiver();
				Object result = notificationSender.sendNotification(addDomain);
				
				if(result instanceof StatusResponse && ((StatusResponse)result).getAck() == ResponseType.OK) {
					logger.debug("Notification was sent to HttpReceiver and a positive response was received!");
				} else {
					logger.debug("Unknown error occured during sending notification to HttpReceiver");
				}
			}
			if(added == true){
				s.setAttribute("DomainAddServletResponse", "Domain added");
			}
			// Every path after the login check, including errors, ends on domain_show.jsp.
			response.sendRedirect("domain_show.jsp");
		}
	}

}
