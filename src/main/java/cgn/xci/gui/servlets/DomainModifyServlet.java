/*
 * Lets a logged-in user edit one domain row in the SQLite core database. GET reads the row and
 * copies its columns into session attributes, then redirects to domain_modify.jsp. POST writes the
 * submitted fields back with a parameterised update and, if that succeeds, sends a ModifyDomain
 * message through NotificationSenderToHttpReceiver before redirecting to domain_show.jsp. Both
 * handlers first check login and then the import lock, and report outcomes to the next page only
 * through the session attribute DomainModifyServletResult.
 */
package cgn.xci.gui.servlets;

import cgn.msg.xml.xci.ModifyDomain;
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

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Servlet implementation to modify domain.
 */
public class DomainModifyServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(DomainModifyServlet.class);

	/**
	 * Default constructor.
	 */
	public DomainModifyServlet() {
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
		// A request without a login is redirected with an error message in the query string, and
		// no session or database work is done.
		if (!c.isLoggedIn(request)){ 
			response.sendRedirect("index.jsp" + "?errorMsg=Log in please!");
		}else {


			// The no-argument getSession creates a session when none exists, so the attributes set
			// below always have somewhere to go.
			HttpSession s = request.getSession();
			
			DBLock dbLock = new DBLock();
			// While an import holds the lock, the handler stores a message, redirects, and returns
			// early so the database is never opened.
			if (dbLock.isDBLocked()){
				logger.error("doGet(): database is locked, domain cannot be modified!");
				s.setAttribute("DomainModifyServletResult", "A running import locks the database, please wait while it finishes.");
				response.sendRedirect("domain_show.jsp");
				return;
			}

			// The id may be null if the parameter is missing; the check below covers that case.
			String id = request.getParameter("id");

			ResultSet rs = null;
			Connection dbcon = null;

			try {
				// only numeric ids may be put into the query
				if (id == null || !id.matches("[+-]?\\d+")) {
					// The pattern allows only an optional sign followed by digits, so "42" or "-3"
					// pass and "4a" or "" fail. A failure is thrown as an SQLException, so it is
					// logged and the user is still redirected to the edit page.
					throw new SQLException("Invalid domain id: " + id);
				}
				// Load the JDBC driver
				Class.forName("org.sqlite.JDBC");
				dbcon = DriverManager.getConnection("jdbc:sqlite:" +
					ConfigBean.getInstance().getCoreDbNameAndPath());
				// Get a Statement object
				Statement stmt = null;

				stmt = dbcon.createStatement();
				// The id is joined straight into the SQL text, which is only done after the
				// pattern check above.
				String query = "select * from tbl_domain where domain_id=" + id + ";";
				rs = stmt.executeQuery(query);
				// Only the first matching row is read; its columns fill the attributes below.
				rs.next();

				// The id is stored as the original string, and each column goes under a camel-case
				// key.
				s.setAttribute("domainId", id);
				s.setAttribute("name", rs.getString("name"));
				s.setAttribute("countryCode", rs.getString("country_code"));
				s.setAttribute("natPrefix", rs.getString("nat_prefix"));
				s.setAttribute("internatPrefix", rs.getString("internat_prefix"));
				s.setAttribute("outsideAccess", rs.getString("outside_access"));
				s.setAttribute("areaCode", rs.getString("area_code"));
				s.setAttribute("mainNumber", rs.getString("main_number"));
				s.setAttribute("vnr", rs.getString("vnr"));
				
				// The result set and connection are closed here only when every step above
				// succeeded.
				if (rs != null) rs.close();
				if (dbcon != null) dbcon.close();

			} catch (SQLException e) {
				logger.error("SQLException occured during modifying domain! ", e);
			}catch (ClassNotFoundException e) {
				logger.error("DomainModifyServlet.doGet(): ClassNotFoundException ", e);
			}
			// The redirect happens after both success and caught errors.
			response.sendRedirect("domain_modify.jsp");
		}
	}

	/**
	 * Handles the HTTP POST method. Modifys the domain.
	 * 
	 * @param request the request send by the client to the server
	 * @param response the response send by the server to the client
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		CheckLoggedStatus c = new CheckLoggedStatus();
		if (!c.isLoggedIn(request)){ 
			response.sendRedirect("index.jsp" + "?errorMsg=Log in please!");
		}else {

			// Passing true creates a session if none exists, so the result message can always be
			// stored.
			HttpSession s = request.getSession(true);
			
			DBLock dbLock = new DBLock();
			if (dbLock.isDBLocked()){
				logger.error("doPost(): database is locked, domain cannot be modified!");
				s.setAttribute("DomainModifyServletResult", "A running import locks the database, please wait while it finishes.");
				response.sendRedirect("domain_show.jsp");
				return;
			}

			boolean modified = false;
			Connection dbcon = null;

			// Only the id is trimmed. The other fields are passed to the update exactly as
			// submitted.
			String domain_id = request.getParameter("domain_id").trim();
			String name = request.getParameter("name");
			String country_code = request.getParameter("countryCode");
			String nat_prefix = request.getParameter("natPrefix");
			String internat_prefix = request.getParameter("internatPrefix");
			String outside_access = request.getParameter("outsideAccess");
			String area_code = request.getParameter("areaCode");
			String main_number = request.getParameter("mainNumber");
			String vnr = request.getParameter("vnr");
			
			try {
				// only numeric ids may be put into the query
				if (!domain_id.matches("[+-]?\\d+")) {
					throw new SQLException("Invalid domain id: " + domain_id);
				}
				// Load the JDBC driver
				Class.forName("org.sqlite.JDBC");
				dbcon = DriverManager.getConnection("jdbc:sqlite:" +
					ConfigBean.getInstance().getCoreDbNameAndPath());

				// The eight placeholders are in a different order from the request fields
				// (area_code is third), so the setString indices below must follow this column
				// order.
				String updateQuery = "update tbl_domain set name = ? ," +
					" country_code = ? ," +
					" area_code = ? ," +
					" nat_prefix = ? ," +
					" internat_prefix = ? ," +
					" outside_access = ? ," +
					" main_number = ? ," +
					" vnr = ?" + 
					" where domain_id=" + domain_id + ";";
				
				// Get a Statement object
				PreparedStatement stmt = dbcon.prepareStatement(updateQuery);
				stmt.setString(1, name);
				stmt.setString(2, country_code);
				stmt.setString(3, area_code);
				stmt.setString(4, nat_prefix);
				stmt.setString(5, internat_prefix);
				stmt.setString(6, outside_access);
				stmt.setString(7, main_number);
				stmt.setString(8, vnr);

				// The returned row count is not examined, so modified becomes true whenever the
				// update runs without an exception.
				stmt.executeUpdate();
				
				modified = true;
				if (modified) {
					s.setAttribute("DomainModifyServletResult", "Domain successfully modified");
				}

				logger.debug("Domain modified: Id: " + domain_id +
					", Name: " + name + ", Country code: " + country_code +
					", NatPrefix: " + nat_prefix + ", Internat Prefix: " + internat_prefix +
					", Outside access: " + outside_access + ", Area code: " + area_code +
					", Main number: " + main_number + ", VNR: " + vnr);
				
				if (dbcon != null) dbcon.close();

			} catch (SQLException e) {
				// On failure the result message becomes "SQL Error" and modified stays false, so
				// no notification is sent.
				logger.error("DomainModifyServlet.doPost(): SQLException occured during modifying domain! Id: " + domain_id, e);
				s.setAttribute("DomainModifyServletResult", "SQL Error");
			}catch (ClassNotFoundException e) {
				logger.error("DomainModifyServlet.doPost(): ClassNotFoundException ", e);
				s.setAttribute("DomainModifyServletResult", "JDBC Error");
			}
			
			// create and send notification
			if (modified){
				
				// The message is built only after a successful update and carries the same values
				// that were written. Its id is parsed from the string that passed the pattern
				// check.
				ModifyDomain modifyDomain = new ModifyDomain();
				modifyDomain.setDomainId(Integer.parseInt(domain_id));
				modifyDomain.setName(name);
				modifyDomain.setCountryCode(country_code);
				modifyDomain.setNatPrefix(nat_prefix);
				modifyDomain.setInternatPrefix(internat_prefix);
				modifyDomain.setOutsideAccess(outside_access);
				modifyDomain.setMainNumber(main_number);
				modifyDomain.setAreaCode(area_code);
				modifyDomain.setVnr(vnr);
				
				//send notification to HttpReceiver
				NotificationSenderToHttpReceiver notificationSender = new NotificationSenderToHttpReceiver();
				Object result = notificationSender.sendNotification(modifyDomain);
				// The notification succeeds only if the reply is a StatusResponse with an OK ack.
				// Either outcome is logged at debug level and changes neither the session message
				// nor the redirect.
				if (result instanceof StatusResponse && ((StatusResponse) result).getAck() == ResponseType.OK) {
					logger.debug("Notification was sent to HttpReceiver and a positive response was received!");
				} else {
					logger.debug("Unknown error occured during sending notification to HttpReceiver");
				}
			
			}
			
			response.sendRedirect("domain_show.jsp");
		}
	}
}
