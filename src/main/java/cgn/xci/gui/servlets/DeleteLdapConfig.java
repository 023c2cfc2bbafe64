/*
 * Deletes a named LDAP configuration on GET. After a login check, it refuses the default
 * configuration's name, finds the name in the container's list, removes that entry from the config
 * database and updates the container, then sets a result message and redirects to the list page.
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
 * Servlet implementation class DeleteLdapConfig
 */
public class DeleteLdapConfig extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		CheckLoggedStatus c = new CheckLoggedStatus();
		if(!c.isLoggedIn(request)){
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
			return;
		}
		String name = request.getParameter("name");

		HttpSession session = request.getSession();

		String message = "";

		if (name != null) {

			CcsContextContainer ccc = CcsContextContainer.getInstance(
					getServletContext(), request);
			// if name is not the name of the default configuration
			if (!name.equals(ccc.getDefaultLdapContext().getLDAP_CONFIG_NAME())) {

				// search for the config from the list
				boolean found = false;
				int index = 0;
				// Stops at the first entry whose name matches, or at the end of the list; an empty
				// list leaves found false.
				while (!found && index < ccc.getAllLdapcontexts().size()) {

					found = ccc.getAllLdapcontexts().get(index)
							.getLDAP_CONFIG_NAME().equals(name);

					index++;
				}

				// if config is found, delete it
				if (found) {

					// index is incremented after each test, so the matching entry is at index - 1.
					LdapContext ldapContext = ccc.getAllLdapcontexts().get(
							index - 1);
					ldapContext.removeFromDB();
					ccc.update(getServletContext(), request);
					message = "Ldap configuration removed successfully.";
				} else {
					message = "Ldap configuration has already been removed from config database.";
				}
			} else {
				message = "The default LDAP configuration cannot be deleted";
			}
		} else {
			message = "No LDAP configuration was given.";
		}
		// The message goes in the session because the redirect below starts a new request, which
		// loses request attributes.
		session.setAttribute("ldap_list_message", message);

		response.sendRedirect("ldap_list.jsp");

	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
	}

}
