package cgn.xci.gui.servlets;

import cgn.msg.xml.xci.ModifyCapInside;
import cgn.msg.xml.xci.ResponseType;
import cgn.msg.xml.xci.StatusResponse;
import cgn.xci.gui.beans.ConfigBean;
import cgn.xci.gui.beans.DbReaderBean;
import cgn.xci.gui.dataTypes.DataDomain;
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

/**
 * CaModifyServlet.java This Servlet allows to modify a Connectivity Adaptor in
 * the database and sends a ModifyCAPInside notification to the HTTP_Receiver.
 * It takes the given parameters and writes them to the corresponding table of
 * the database. Besides, it updates the tables of the devices and the
 * tbl_ci_domain according to the domain bindings, to ensure the consistency of
 * the database. All communication between this Servlet and the JSP happens via
 * Session scope.
 */
public class CaModifyServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(CaModifyServlet.class);

	/**
	 * Loads the adaptor row named by the "id" parameter into the session attributes ci_id, name,
	 * ip, port and num_char for ca_modify.jsp. The redirect always happens, even after an SQL or
	 * driver error. In that case the attributes keep whatever the session held before.
	 */
	protected void doGet(HttpServletRequest request,
	        HttpServletResponse response) throws ServletException, IOException {

		// check if the user is logged in
		CheckLoggedStatus c = new CheckLoggedStatus();
		if (!c.isLoggedIn(request)) {
			// redirect to login page
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
			return;
		}

		HttpSession s = request.getSession();

		// make sure the database is not locked (i.e. a running import does
		// not block write access)
		DBLock dbLock = new DBLock();
		// The lock is checked before any connection is opened. The user goes back to ca_show.jsp,
		// and the reason is passed in the session attribute CaModifyServletResponse.
		if (dbLock.isDBLocked()) {
			logger
			        .error("doGet(): database is locked, Connectivity Adapter cannot be modified!");
			// return to the JSP and display info
			s
			        .setAttribute(
			                "CaModifyServletResponse",
			                "A running import locks the database, please wait while it finishes.");
			response.sendRedirect("ca_show.jsp");
			return;
		}

		String ci_id = request.getParameter("id");

		// Query the info of the Connectivity Adapter from the database
		ResultSet rs = null;
		Connection dbcon = null;
		try {
			// Loading the class registers the SQLite driver with DriverManager so the jdbc:sqlite:
			// URL can be resolved. If the class is absent, the ClassNotFoundException branch
			// handles it.
			Class.forName("org.sqlite.JDBC");
			dbcon = DriverManager.getConnection("jdbc:sqlite:"
			        + ConfigBean.getInstance().getCoreDbNameAndPath());

			PreparedStatement stmt = null;
			String query = "select * from tbl_adaptor where ci_id=?;";
			stmt = dbcon.prepareStatement(query);
			stmt.setString(1, ci_id);
			rs = stmt.executeQuery();

			// read the row of the adaptor with the given ci_id
			rs.next();
			// ci_id is stored as the raw request string, not as a value read from the row.
			s.setAttribute("ci_id", ci_id);
			s.setAttribute("name", rs.getString("name"));
			s.setAttribute("ip", rs.getString("ip"));
			s.setAttribute("port", rs.getString("port"));
			s.setAttribute("num_char", rs.getString("num_char"));

			if (rs != null) {
				rs.close();
			}
			if (dbcon != null) {
				dbcon.close();
			}
		} catch (SQLException e) {
			logger
			        .error(
			                "CaModifyServlet.doGet(): SQLException occured during modifying CAP Inside! Id: "
			                        + ci_id + ". ", e);
		} catch (ClassNotFoundException e) {
			logger.error("CaModifyServlet.doGet(): ClassNotFoundException ", e);
		}

		response.sendRedirect("ca_modify.jsp");
	}

	/**
	 * Writes the adaptor fields and reconciles tbl_ci_domain with the submitted inside_domains.
	 * Devices of unbound domains are deleted. ModifyCapInside is sent only when every database
	 * step finished without an exception.
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		// check if the user is logged in
		CheckLoggedStatus c = new CheckLoggedStatus();
		if (!c.isLoggedIn(request)) {
			// redirect to login page
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
			return;
		}

		HttpSession s = request.getSession(true);

		// Make sure the database is not locked (i.e. a running import does not
		// block write access) and return to the JSP and display info if it is.
		DBLock dbLock = new DBLock();
		if (dbLock.isDBLocked()) {
			logger
					.error("doPost(): database is locked, Connectivity Adapter cannot be modified!");
			s
					.setAttribute(
							"CaModifyServletResponse",
							"A running import locks the database, please wait while it finishes.");
			response.sendRedirect("ca_show.jsp");
			return;
		}

		// Indicates whether the Connectivity Adapter was modified
		boolean modified = false;

		String ci_id = null;
		String name = null;
		String ip = null;
		String port = null;
		String chars = null;
		ResultSet rs = null;
		String[] domains = null;

		// Update the Connectivity Adapter in the database
		Connection dbcon = null;
		// The parameters are read outside the try so they stay available for the debug log and the
		// notification.
		name = request.getParameter("name");
		ip = request.getParameter("ip");
		port = request.getParameter("port");
		chars = request.getParameter("chars");
		domains = request.getParameterValues("inside_domains");

		try {
			Class.forName("org.sqlite.JDBC");
			dbcon = DriverManager.getConnection("jdbc:sqlite:"
					+ ConfigBean.getInstance().getCoreDbNameAndPath());
			Statement stmt = dbcon.createStatement();

			// update tbl_adaptor
			ci_id = request.getParameter("ci_id").trim();
			// ci_id must be numeric, it is used in the statements below
			int ciId = Integer.parseInt(ci_id);
			String update = "update tbl_adaptor set name=?," + "ip=?,"
			        + "port=?," + "num_char=?" + " where ci_id=?;";
			PreparedStatement updateStmt = dbcon.prepareStatement(update);
			updateStmt.setString(1, name);
			updateStmt.setString(2, ip);
			updateStmt.setString(3, port);
			// A non-numeric chars ends the same way. Since ci_id and chars both passed here,
			// parsing them again at 350 and 354 cannot throw.
			updateStmt.setInt(4, Integer.parseInt(chars));
			updateStmt.setInt(5, ciId);
			updateStmt.executeUpdate();

			// update tbl_ci_domain --> add, if new domain is bound, remove, if
			// domain is unbound
			DbReaderBean dbReader = new DbReaderBean();
			// Read before tbl_ci_domain is touched, so this reflects the bindings that existed
			// before this request.
			ArrayList<DataDomain> domainsInDbArray = dbReader
					.getDomainsByAdaptorId(ci_id);

			// domains is for example [3,4,5]

			// case: no domain is bound
			if (domains == null || domains.length == 0) {
				// iterate over all bound domains in database
				for (int i = 0; i < domainsInDbArray.size(); i++) {
					// get the current domainId
					int domainId = domainsInDbArray.get(i).getDomainId();

					// select cidom_id from tbl_ci_domain where ci_id=3 and
					// domain_id=7
					String queryCidomId = "select cidom_id from tbl_ci_domain where ci_id="
							+ ciId + " and domain_id=" + domainId + ";";
					// The cidom_id is read into the delete string before executeUpdate runs on the
					// same Statement. Under JDBC, executing on a Statement closes its open
					// ResultSet.
					rs = stmt.executeQuery(queryCidomId);
					rs.next();

					// delete from tbl_device where cidom_id = 4
					String deleteDevice = "delete from tbl_device where cidom_id ="
							+ rs.getInt(1) + ";";
					stmt.executeUpdate(deleteDevice);
					if (rs != null) {
						rs.close();
					}
				}

				// delete from tbl_ci_domain where ci_id = 3
				String removeAll = "delete from tbl_ci_domain where ci_id = "
						+ ciId + ";";
				stmt.executeUpdate(removeAll);

				// case: some domains are bound
			} else {

				// The comparison is by string, so a submitted "03" does not match bound id 3 and
				// counts as new. Example: submitted [3,4,5] with bound [4,7] gives newDomains
				// [3,5] and domainsToRemove [7].
				ArrayList<Integer> newDomains = new ArrayList<Integer>();
				for (int i = 0; i < domains.length; i++) {
					boolean domainInDb = false;
					for (int j = 0; j < domainsInDbArray.size(); j++) {
						if (domains[i].equals(Integer
								.toString(domainsInDbArray.get(j).getDomainId()))) {
							domainInDb = true;
						}
					}
					if (!domainInDb) {
						newDomains.add(Integer.parseInt(domains[i]));
					}
				}

				// add new domains to tbl_ci_domain
				if (newDomains != null && newDomains.size() != 0) {
					for (int i = 0; i < newDomains.size(); i++) {
						// insert into tbl_ci_domain VALUES(3,5,NULL);
						String insertTblCiDomain = "insert into tbl_ci_domain VALUES("
								+ ciId
								+ ","
								+ newDomains.get(i)
								+ ",NULL);";
						// The values are positional (ci_id, domain id, NULL), so they must follow
						// the column order of tbl_ci_domain.
						stmt.executeUpdate(insertTblCiDomain);
					}
				}

				// we iterate over all bound domains in the database...
				// check domains, that are in domainsInDbArray but not in
				// domains
				ArrayList<Integer> domainsToRemove = new ArrayList<Integer>();
				for (int i = 0; i < domainsInDbArray.size(); i++) {
					// where are these domains unbound?
					boolean domainToRemove = true;

					// ...and for every bound domain in the database, we iterate
					// over all domains of the input
					for (int j = 0; j < domains.length; j++) {
						if (Integer.toString(domainsInDbArray.get(i)
								.getDomainId()).equals(domains[j])) {
							domainToRemove = false;
						}
					}

					if (domainToRemove) {
						// add them to the list for removing
						domainsToRemove.add(domainsInDbArray.get(i)
								.getDomainId());
					}
				}
				// As in the no-domain case, devices go before the bindings removed at 296, because
				// the bindings supply their cidom_id.
				if (domainsToRemove != null && domainsToRemove.size() != 0) {
					// iterate over all those domains to be removed
					for (int i = 0; i < domainsToRemove.size(); i++) {
						// get the current domainId
						int domainId = domainsToRemove.get(i);

						// select cidom_id from tbl_ci_domain where ci_id=4 and
						// domain_id=7
						String queryCidomId = "select cidom_id from tbl_ci_domain where ci_id="
								+ ciId + " and domain_id=" + domainId + ";";
						ResultSet rs2 = stmt.executeQuery(queryCidomId);
						rs2.next();

						// delete from tbl_device where cidom_id = 4
						String deleteDevice = "delete from tbl_device where cidom_id ="
								+ rs2.getInt(1) + ";";
						stmt.executeUpdate(deleteDevice);
						if (rs2 != null) {
							rs2.close();
						}
					}
				}

				// remove all domains from tbl_ci_domain which are not further
				// bound to the CA
				if (domainsToRemove != null && domainsToRemove.size() != 0) {
					for (int i = 0; i < domainsToRemove.size(); i++) {
						// delete from tbl_ci_domain where domain_id=5 and
						// ci_id=3;
						String removeTblCiDomain = "delete from tbl_ci_domain where domain_id="
								+ domainsToRemove.get(i)
								+ " and ci_id="
								+ ciId + ";";
						stmt.executeUpdate(removeTblCiDomain);
					}
				}
			}

			// This is reached only when every statement above ran without an exception.
			modified = true;

			if (dbcon != null) {
				dbcon.close();
			}
			// The list is built only with debug enabled. When domains is null it stays "[".
			String domainIds = "[";
			if (logger.isDebugEnabled()) {
				if (domains != null) {
					for (int i = 0; i < domains.length; i++) {
						domainIds += (" " + domains[i] + ",");
					}
					domainIds += ("]");
				}
				logger
						.debug("Connectivity Adapter modified! Id: " + ci_id
								+ ", Name: " + name + ", IP: " + ip + ", Port: "
								+ port + ", NumChars: " + chars + ", Domains: "
								+ domainIds);
			}

			if (modified) {
				s.setAttribute("CaModifyServletResponse",
						"Connectivity Adapter successfully modified");
			}

		} catch (SQLException | NumberFormatException e) {
			// A non-numeric id or chars is also reported here as an SQLException.
			logger
					.error(
							"CaModifyServlet.doPost() : SQLException by modifying Connectivity Adapter! Id: "
									+ ci_id + ". ", e);
			s.setAttribute("CaModifyServletResponse", "SQL Exception");
			// respond and ignore exception
		} catch (ClassNotFoundException e) {
			logger.error(
					"CaModifyServlet.doPost() : ClassNotFoundException ", e);
			s.setAttribute("CaModifyServletResponse", "JDBC Error");
			// respond and ignore exception
		}

		// Send ModifyCapInside notification to http receiver
		if (modified) {
			ModifyCapInside modifyCapInside = new ModifyCapInside();
			modifyCapInside.setCiId(Integer.parseInt(ci_id));
			modifyCapInside.setName(name);
			modifyCapInside.setIp(ip);
			modifyCapInside.setPort(port);
			modifyCapInside.setNumChar(Integer.parseInt(chars));
			if (domains != null) {
				for (int i = 0; i < domains.length; i++) {
					modifyCapInside.getDomain().add(
							Integer.parseInt(domains[i]));
				}
			}

			NotificationSenderToHttpReceiver notificationSender = new NotificationSenderToHttpReceiver();
			// The outcome is only logged. The session message and the redirect do not depend on
			// it.
			Object result = notificationSender.sendNotification(modifyCapInside);
			if (result instanceof StatusResponse
					&& ((StatusResponse) result).getAck() == ResponseType.OK) {
				logger
						.debug("Notification was sent to HttpReceiver and a positive response was received!");
			} else {
				logger
						.debug("Unknown error occured during sending notification to HttpReceiver");
			}
		}
		response.sendRedirect("ca_show.jsp");
	}
}
