package cgn.xci.gui.servlets;

import cgn.config.message.ConfigMsg;
import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;
import cgn.xci.gui.ApplSetUtils.CcsContextContainer;
import cgn.xci.gui.ApplSetUtils.GeneralContext;
import cgn.xci.gui.ApplSetUtils.LdapContext;
import cgn.xci.gui.src.CheckLoggedStatus;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class CcsConfig
 */
public class CcsConfig extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(config.class);

	/**
	 * Lists the LDAP config names from the config db into the session attribute "ldaps" and
	 * redirects to ccs_config_no_frame.jsp.
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		PrintWriter out = response.getWriter();

		// check if the user is logged in
		CheckLoggedStatus c = new CheckLoggedStatus();
		if (!c.isLoggedIn(request)) {
			// redirect to login page
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
		} else {

			// initialize config file
			CcsContextContainer ccsContainer;
			GeneralContext context;
			try {
				ccsContainer = CcsContextContainer.getInstance(
						getServletContext(), request);
				context = ccsContainer.getGeneralContext();
			} catch (IOException e) {
				// UnavailableException tells the container this servlet cannot serve the request.
				throw new UnavailableException("Couldn't read config file.");
			}

			// write page
			response.setContentType("text/html");
			out
					.println("<html><head><title>Configuration page of CCS</title></head><body>");

			// read LDAP configs from config db
			ArrayList<LdapContext> ldapContext = ccsContainer
					.getAllLdapcontexts();
			String defaultLdap = context.getLDAP_CONFIG_FILE();
			ArrayList<String> allLdapContext = new ArrayList<String>();
			for (LdapContext lc : ldapContext) {
				allLdapContext.add(lc.getLDAP_CONFIG_NAME());
			}

			// All communication between this servlet and the JSP happens over
			// session scope
			HttpSession session = request.getSession();

			// set session attribute if defaultLdap exists in config db
			if (allLdapContext.contains(defaultLdap)) {
				session.setAttribute("defaultLdap", defaultLdap);
			}

			// set session attributes ldaps
			session.setAttribute("ldaps", allLdapContext);

			response.sendRedirect("ccs_config_no_frame.jsp");
		}
	}

	/**
	 * Settings are applied only when no LDAP parameter is submitted. Otherwise nothing is written
	 * and no redirect is sent.
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		// check if the user is logged in
		CheckLoggedStatus c = new CheckLoggedStatus();
		if (!c.isLoggedIn(request)) {
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
			return;
		}

		// initialize config file
		CcsContextContainer ccsContainer;
		GeneralContext context;
		try {
			ccsContainer = CcsContextContainer.getInstance(getServletContext(),
					request);
			context = ccsContainer.getGeneralContext();
		} catch (IOException e) {
			throw new UnavailableException("Couldn't read config db.");
		}
		// The base URL is taken from this request before any setting is changed.
		context.setBaseCcsApplURL(request);
		response.setContentType("text/html");

		// only if no LDAP parameter is submitted
		if (request.getParameter("LDAP") == null) {
			// read request parameters

			// if there is an error during setting them up, message is set to
			// session and user is returned to configuration page
			String LDAPConfig = request.getParameter("LdapConfigFile");
			ServletContext servletContext = getServletContext();
			String servletResponse = "";
			try {
				// set new LDAP data in the context
				context.setLDAPConfigFile(servletContext, LDAPConfig);
			} catch (IOException e) {
				servletResponse += "LDAP configuration file " + LDAPConfig
						+ " not found!";
				try {
					ConfigDBClient configDBClient = new ConfigDBClient("ccs");
					// copy the configuration entries of the default values
					// (template.cfg) into the configuration of the new
					// LDAP config component
					List<ConfigMsg.ConfigurationEntry> defaultConfigurationEntries = configDBClient
							.getAllConfiguration("template.cfg",
									"LDAPConfigFile");
					List<ConfigMsg.ConfigurationEntry> configurationEntries = new ArrayList<ConfigMsg.ConfigurationEntry>();
					for (ConfigMsg.ConfigurationEntry defaultConfigurationEntry : defaultConfigurationEntries) {
						// Only name, value and flags are copied into each new entry.
						ConfigMsg.ConfigurationEntry configurationEntry = ConfigMsg.ConfigurationEntry
								.newBuilder()
								.setName(defaultConfigurationEntry.getName())
								.setValue(
										defaultConfigurationEntry.getValue())
								.setFlags(
										defaultConfigurationEntry.getFlags())
								.build();
						configurationEntries.add(configurationEntry);
					}

					// check if there is already an LDAPConfigFile component in
					// the ConfigDB with the same name
					try {
						// A missing component shows up as ConfigDBException, and only then is
						// addComponent called. An existing component with this name is reused.
						configDBClient.getComponent("LDAPConfigFile",
								LDAPConfig).getIdComponent();
					} catch (ConfigDBException ex) {
						logger.debug(LDAPConfig
								+ " component doesn't exist.", ex);
						// if there is no component with the given name we
						// can create a new component
						configDBClient.addComponent(LDAPConfig,
								"LDAPConfigFile");
					}
					// The component is looked up again so that the id of a component just added is
					// used.
					configDBClient
							.setConfiguration(
									configurationEntries,
									cgn.config.message.ConfigMsg.SetMode.SET_MODE_KEEP,
									(configDBClient.getComponent(
											"LDAPConfigFile", LDAPConfig))
											.getIdComponent());
					servletResponse += "new LDAP configuration file "
							+ LDAPConfig + " copied from template.cfg!";
				} catch (Exception e1) {
					// Any failure while copying ends the request here. The accumulated message is
					// kept, and none of the phone or dial settings are written.
					request.getSession().setAttribute("servletResponse",
							servletResponse + "Can't create new LDAP config file.");
					response.sendRedirect("ccs_config_no_frame.jsp");
					return;
				}
			}
			context.setPHONE_CITY_CODE(request.getParameter("PhoneCityCode"));
			context.setPHONE_CITY_PREFIX(request
					.getParameter("PhoneCityPrefix"));
			context.setPHONE_COUNTRY_CODE(request
					.getParameter("PhoneCountryCode"));
			context.setDIAL_OUTSIDE_LINE_ACCESS(request
					.getParameter("DialOutsideLineAccess"));
			context.setDIAL_NATIONAL_PREFIX(request
					.getParameter("DialNationalPrefix"));
			context.setDIAL_INTERNATIONAL_PREFIX(request
					.getParameter("DialInternationalPrefix"));
			context.setSHOW_REVERSE_ORDER(request
					.getParameter("ShowReverseMenu"));
			context.setSatActivated(request.getParameter("SatActivated"));
			// write configuration
			try {
				context.writeConfiguration(getServletContext());
			} catch (IOException e) {
				logger.error("Couldn't write the configuration.", e);
				request.getSession().setAttribute("servletResponse",
						servletResponse + "Can't write the configuration.");
				response.sendRedirect("ccs_config_no_frame.jsp");
				return;
			}

			// All communication between this servlet and the JSP happens over
			// session scope
			if (servletResponse.length() > 0) {
				request.getSession().setAttribute("servletResponse",
						servletResponse);
			}

			// flag the configuration as modified
			request.getSession().setAttribute("modified", true);

			// re-read ldap configs
			LdapContext dlc = ccsContainer.getDefaultLdapContext();
			// The default LDAP context takes the new name and reloads after the configuration is
			// written, so the list below reflects the change.
			dlc.setLDAP_CONFIG_NAME(context.getLDAP_CONFIG_FILE());
			dlc.loadFromDb();

			// read LDAP configs from config db
			ArrayList<LdapContext> ldapContext = ccsContainer
					.getAllLdapcontexts();
			String defaultLdap = context.getLDAP_CONFIG_FILE();
			ArrayList<String> allLdapContext = new ArrayList<String>();
			for (LdapContext lc : ldapContext) {
				allLdapContext.add(lc.getLDAP_CONFIG_NAME());
			}

			// All communication between this servlet and the JSP happens over
			// session scope
			HttpSession session = request.getSession();

			// set session attribute if defaultLdap exists in config db
			if (allLdapContext.contains(defaultLdap)) {
				session.setAttribute("defaultLdap", defaultLdap);
			}

			// set session attributes ldaps
			session.setAttribute("ldaps", allLdapContext);

			response.sendRedirect("ccs_config_no_frame.jsp");
		}
	}
}
