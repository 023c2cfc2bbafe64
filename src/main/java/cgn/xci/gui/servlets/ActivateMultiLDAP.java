/*
 * Registers the MultiLDAP component of type LDAPConfigFile through ConfigDBClient for a logged-in
 * user. It then fills the session with what ldaplist.jsp shows: the config map under "MultiLDAP",
 * the components of the LDAPConfigFile type under "LdapConfigs", and the LDAP config file in use
 * under "UsedLDAP". GET requests are handled exactly like POST. A ConfigDBException at any step
 * writes its stack trace to the response, followed by "ERROR!", instead of redirecting.
 */
package cgn.xci.gui.servlets;

import cgn.config.message.ConfigMsg;
import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;
import cgn.xci.gui.src.CheckLoggedStatus;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ActivateMultiLDAP extends HttpServlet {

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doPost(req, resp);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		CheckLoggedStatus c = new CheckLoggedStatus();
		if (!c.isLoggedIn(req)) {
			resp.sendRedirect("index.jsp?errorMsg=Log in please!");
			return;
		}
		String componentType = "LDAPConfigFile";
		String componentName = "MultiLDAP";
		ConfigDBClient configDBClient = new ConfigDBClient("MultiLDAP");

		try {
			// The "advancedConfigInfo" message only records whether adding succeeded; a false
			// return does not stop the steps below.
			if (configDBClient.addComponent(componentName, componentType)) {
				req.getSession().setAttribute("advancedConfigInfo",
						"Component added.");
			} else {
				req.getSession().setAttribute("advancedConfigInfo",
						"Add component wasn't successful.");
			}

			configDBClient.getComponent("LDAPConfigFile", "MultiLDAP");

			HashMap<String, String> configEntries = (HashMap<String, String>) configDBClient
					.readConfigMap("LDAPConfigFile");
			req.getSession().setAttribute("MultiLDAP", configEntries);

			List<ConfigMsg.ComponentTypeEntry> typeList = configDBClient
					.getComponentTypes();
			boolean isLDAPComponent = false;
			int i = 0;
			// The loop ends right after the match, so i is left one past it: for types [X,
			// LDAPConfigFile, Y], i ends at 2 and i - 1 picks index 1 below.
			for (i = 0; i < typeList.size() && !isLDAPComponent; i++) {
				isLDAPComponent = typeList.get(i).getName()
						.equals("LDAPConfigFile");
			}

			if (isLDAPComponent) {
				List<ConfigMsg.ComponentEntry> ldapConfigs = configDBClient
						.getComponents(typeList.get(i - 1).getIdComponentType());
				req.getSession().setAttribute("LdapConfigs", ldapConfigs);
			}

			String usedLDAP = cgn.xci.gui.ApplSetUtils.CcsContextContainer.getInstance(getServletContext(), req)
					.getGeneralContext().getLDAP_CONFIG_FILE();
			req.getSession().setAttribute("UsedLDAP", usedLDAP);
			
			resp.sendRedirect("ldaplist.jsp");
			return;
		} catch (ConfigDBException e) {
			req.getSession().setAttribute("advancedConfigInfo",
					"Add component wasn't successful.");
			PrintWriter out = resp.getWriter();
			e.printStackTrace(out);
		}

		PrintWriter out = resp.getWriter();
		out.println("ERROR!");
	}
}
