/*
 * Loads and saves LDAP context settings for the edit page. doGet picks a context from
 * CcsContextContainer, either by name from its list or the default one when a "default" parameter
 * is present. It stores that context in the session as "ldap" and redirects to
 * ldap_config_edit.jsp. doPost builds a new LdapContext from the form fields, persists it,
 * refreshes the container and puts the context and a "modified" flag in the session. Both methods
 * require login.
 */
package cgn.xci.gui.servlets;

import cgn.xci.gui.ApplSetUtils.CcsContextContainer;
import cgn.xci.gui.ApplSetUtils.LdapContext;
import cgn.xci.gui.src.CheckLoggedStatus;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet implementation class LdapConfigEdit. This one is used to fill the formular properly with the content of the selected ldap context
 * on the page to edit the contexts.
 */
public class LdapConfigEdit extends HttpServlet {
	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		CheckLoggedStatus checker = new CheckLoggedStatus();
		if (!checker.isLoggedIn(request)) {
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
			return;
		}
		String name = request.getParameter("name");
		String defaultConf = request.getParameter("default");

		CcsContextContainer ccc = CcsContextContainer.getInstance(getServletContext(), request);

		LdapContext ldap;
		// decide, what kind of config comes in
		if (defaultConf == null) { // it is doGet from list
			// no name? parameter error
			if (name == null) {
				// A missing name, or an unknown one below, returns without a redirect or body.
				return;
			}

			boolean found = false;
			int index = 0;
			// The index is incremented after the match test, so after a hit it is one past the
			// match; a match at position 2 ends with index 3, and get(index - 1) returns element
			// 2.
			while (!found && index < ccc.getAllLdapcontexts().size()) {
				found = ccc.getAllLdapcontexts().get(index).getLDAP_CONFIG_NAME().equals(name);
				index++;
			}

			if (!found) {
				return;
			}

			ldap = ccc.getAllLdapcontexts().get(index - 1);
		} else { // it is set to default config
			ldap = ccc.getDefaultLdapContext();
		}

		// Unlike ImportServlet, getSession() creates a session if none exists.
		HttpSession session = request.getSession();
		session.setAttribute("ldap", ldap);
		response.sendRedirect("ldap_config_edit.jsp");

	}

	// sends the changes to db
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.getWriter();

		CheckLoggedStatus checker = new CheckLoggedStatus();
		if (!checker.isLoggedIn(request)) {
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
		} else {
			response.setContentType("text/html");

			// Checkboxes send a parameter only when ticked, so presence alone means true.
			boolean enabled = request.getParameter("enabled") != null;
			boolean isSsl = request.getParameter("isSsl") != null;

			String name = nullToEmptyString(request.getParameter("name"));
			String host = "";
			int port = 0;

			String address = nullToEmptyString(request.getParameter("LDAPServerAddress"));
			// Splits at the first colon: "srv:636" gives host "srv" and port 636. With no colon,
			// or a colon at position 0, the whole string is the host and the port stays 0. A
			// non-numeric port throws NumberFormatException out of doPost.
			if (address.indexOf(":") > 0) {
				host = address.substring(0, address.indexOf(":"));
				port = Integer.parseInt(address.substring(address.indexOf(":") + 1, address.length()));
			} else {
				host = address;
			}

			// The four phone attributes and their searchable flags are passed as parallel arrays
			// in the same order.
			String[] phoneary = { nullToEmptyString(request.getParameter("TelephoneNumber")),
					nullToEmptyString(request.getParameter("MobilePhoneNumber")),
					nullToEmptyString(request.getParameter("AlternatePhoneNumber1")),
					nullToEmptyString(request.getParameter("AlternatePhoneNumber2")) };

			String[] phonearysearchable = { nullToEmptyString(request.getParameter("TelephoneNumberSearchable")),
					nullToEmptyString(request.getParameter("MobilePhoneNumberSearchable")),
					nullToEmptyString(request.getParameter("AlternatePhoneNumber1Searchable")),
					nullToEmptyString(request.getParameter("AlternatePhoneNumber2Searchable")) };

			// MaxLengthCIWildcardNumber falls back to 4 when absent or empty.
			LdapContext context = new LdapContext(name, enabled, host, port, isSsl,
					nullToEmptyString(request.getParameter("LDAPUser")),
					nullToEmptyString(request.getParameter("LDAPPassword")),
					nullToEmptyString(request.getParameter("SearchBase")),
					nullToEmptyString(request.getParameter("QueryName")),
					nullToEmptyString(request.getParameter("SearchNumber")), nullToEmptyString(request.getParameter("Mail")),
					nullToEmptyString(request.getParameter("Description")),
					nullToEmptyString(request.getParameter("Organisation")),
					nullToEmptyString(request.getParameter("Department")),
					nullToEmptyString(request.getParameter("RoomNumber")), nullToEmptyString(request.getParameter("Country")),
					nullToEmptyString(request.getParameter("Locality")), nullToEmptyString(request.getParameter("SCDID")),
					nullToEmptyString(request.getParameter("FirstName")),
					nullToEmptyString(request.getParameter("LDAPSurname")),
					nullToEmptyString(request.getParameter("DisplayName")), nullToEmptyString(request.getParameter("Fax")),
					nullToEmptyString(request.getParameter("POBOX")), nullToEmptyString(request.getParameter("Building")), phoneary,
					phonearysearchable, nullToEmptyString(request.getParameter("TelePhoneNumberMatch")),
					!nullToEmptyString(request.getParameter("MaxLengthCIWildcardNumber")).isEmpty() ? Integer.parseInt(request.getParameter("MaxLengthCIWildcardNumber")) : 4,
					nullToEmptyString(request.getParameter("FirstNameSurName")),
					equivalentAutomaticWildcard(request.getParameter("automaticWildcard")), nullToEmptyString(request.getParameter("LdapNumberFormat")));

			// Both stores are written before the container is refreshed from the updated state.
			context.safeToDb();
			context.updateCoreDB();
			CcsContextContainer ccc = CcsContextContainer.getInstance(getServletContext(), request);
			ccc.update(getServletContext(), request);

			HttpSession session = request.getSession();
			session.setAttribute("modified", true);
			session.setAttribute("ldap", context);
			
			response.sendRedirect("ldap_config_edit.jsp");
		}

	}
	
	private String nullToEmptyString(String string) {
		return string == null ? "" : string;
	}
	
	/**
	 * Maps the form's match choice to where wildcards go: startsWith gives "onlyEnd" and endsWith
	 * gives "onlyStart". contains, null and any other value give "both".
	 */
	private String equivalentAutomaticWildcard(String automaticWildcard) {
		if ("startsWith".equals(automaticWildcard)) {
			return "onlyEnd";
		}
		else if ("endsWith".equals(automaticWildcard)){
			return "onlyStart";
		}
		else if("contains".equals(automaticWildcard)) {
			return "both";
		}
		else {
			return "both";
		}

	}
}
