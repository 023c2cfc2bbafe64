/*
 * Handles the CCS configuration page for logged-in users and redirects everyone else to index.jsp.
 * Without an LDAP parameter, doPost loads the contextContainer and selects the LDAP config file
 * named in the request, creating it in the config database from template.cfg when it cannot be
 * loaded. It then copies the remaining form fields into the container, writes the configuration
 * and reloads CcsContextContainer before redirecting to ccs_config_no_frame.jsp. With an LDAP
 * parameter it passes the LDAP form fields to writeNewLdapConfig and redirects to
 * ccs_ldap_config_no_frame.jsp. Messages for the next page travel in the session attribute
 * servletResponse, and a save sets modified to true.
 */
package cgn.xci.gui.servlets;

import cgn.config.message.ConfigMsg;
import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;
import cgn.xci.gui.ApplSetUtils.CcsContextContainer;
import cgn.xci.gui.ApplSetUtils.contextContainer;
import cgn.xci.gui.src.CheckLoggedStatus;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Configuration Servlet of CCS funktion. Performed when a new configuration is
 * set and writes the new data to the configuration.
 * 
 * @see cgn.xci.gui.ApplSetUtils.contextContainer
 */
public class config extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Assigned from contextContainer.getInstance on each request; as an instance field it is
	 * shared by every request this servlet instance handles.
	 */
	private contextContainer context;

	private final static Logger logger = Logger.getLogger(config.class);

	/**
	 * Goes, when a configuration is set. Read configuration from HttpServletRequest and write this data to the
     * configuration.
     *
	 * @param request
	 *            HttpServletRequest over the pages -- configuration datas.
	 * @param response
	 *            HttpServletResponse redirecting back to the configuration page.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, UnavailableException {
		PrintWriter out = response.getWriter();
		String servletResponse;
		ServletContext servletContext;
		
		// testing authentication status
		// Person should be logged in
		CheckLoggedStatus loggedStatus = new CheckLoggedStatus();
		if (!loggedStatus.isLoggedIn(request)) {
			// Person is not logged in
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
		} else {

			try {
				// Failing to read the container becomes an UnavailableException, which ends the
				// request before any field is changed.
				context = contextContainer.getInstance(getServletContext(),
						request);
			} catch (IOException e) {
				throw new UnavailableException("Couldn't read config db.");
			}
			// The base URL is taken from the current request before any form field is applied.
			context.setBaseCcsApplURL(request);
			response.setContentType("text/html");

			// Only the presence of the LDAP parameter matters here; its value is never read.
			if (request.getParameter("LDAP") == null) {
				String targetPage = "ccs_config_no_frame.jsp";
				String LDAPConfig = request.getParameter("LdapConfigFile");

				servletContext = getServletContext();

				servletResponse = "";

				// if we can find new ldap config file - load new file
				try {
					// An IOException here signals that the named file could not be loaded, and it
					// triggers creating the file from template.cfg.
					context.setLDAPConfigFile(servletContext, LDAPConfig);
				} catch (IOException e) {
					servletResponse += "LDAP configuration file " + LDAPConfig
							+ " not found!";
					// copy template.cfg to new component
					try {
						ConfigDBClient configDBClient = new ConfigDBClient(
								"ccs");
						List<ConfigMsg.ConfigurationEntry> defaultConfigurationEntries;
						defaultConfigurationEntries = configDBClient
								.getAllConfiguration("template.cfg",
										"LDAPConfigFile");
						// Each template entry is rebuilt with only its name, value and flags, so
						// no other field of the template entries is carried over.
						List<ConfigMsg.ConfigurationEntry> configurationEntries = new ArrayList<ConfigMsg.ConfigurationEntry>();
						for (ConfigMsg.ConfigurationEntry defaultConfigurationEntry : defaultConfigurationEntries) {
							ConfigMsg.ConfigurationEntry configurationEntry;
							configurationEntry = ConfigMsg.ConfigurationEntry
									.newBuilder()
									.setName(
											defaultConfigurationEntry.getName())
									.setValue(
											defaultConfigurationEntry
													.getValue())
									.setFlags(
											defaultConfigurationEntry
													.getFlags()).build();
							configurationEntries.add(configurationEntry);
						}

						// Create new component
						try {
							// The id read here is discarded; the call only tests whether the
							// component exists, and its ConfigDBException is what causes the
							// component to be added.
							int idComponent = configDBClient.getComponent(
									"LDAPConfigFile", LDAPConfig)
									.getIdComponent();
						} catch (ConfigDBException ex) {
							logger.debug(LDAPConfig
									+ " component doesn't exist.", ex);
							configDBClient.addComponent(LDAPConfig,
									"LDAPConfigFile");
						}

						// Add configuration to configDB
						configDBClient.setConfiguration(configurationEntries,
								ConfigMsg.SetMode.SET_MODE_KEEP, configDBClient
										.getComponent("LDAPConfigFile",
												LDAPConfig).getIdComponent());

						servletResponse += "new LDAP configuration file "
								+ LDAPConfig + " copied from template.cfg!";

					} catch (Exception e1) {
						// Any failure while copying the template ends the request with the
						// collected message plus an error, and none of the form fields below are
						// applied or written.
						request.getSession()
								.setAttribute(
										"servletResponse",
										servletResponse
												+ "Can't create new LDAP config file.");
						response.sendRedirect("ccs_config_no_frame.jsp");
						return;
					}

				}
				// The form fields are passed on without null checks, so a field missing from the
				// form hands null to its setter.
				context.setTrayServletURL(request
						.getParameter("TrayServletURL"));
				context.setPBXStatusServerURL(request
						.getParameter("PBXStatusServerUrl"));
				context.setPhoneCityCode(request.getParameter("PhoneCityCode"));
				context.setPhoneCityPrefix(request
						.getParameter("PhoneCityPrefix"));
				context.setPhoneCountryCode(request
						.getParameter("PhoneCountryCode"));
				context.setDialOutsideLineAccess(request
						.getParameter("DialOutsideLineAccess"));
				context.setDialNationalPrefix(request
						.getParameter("DialNationalPrefix"));
				context.setDialInternationalPrefix(request
						.getParameter("DialInternationalPrefix"));
				context.setShowReverseOrder(request
						.getParameter("ShowReverseMenu"));
				context.setSatActivated(request.getParameter("SatActivated"));
				context.setScdURL(request.getParameter("SCDURL"));

				try {

					// The write happens only after all the setters have run, so a failed write
					// still leaves their changes in the in-memory container.
					context.writeConfiguration(getServletContext());
				} catch (IOException e) {
					logger.error("Couldn't write the configuration.", e);
					request.getSession()
							.setAttribute(
									"servletResponse",
									servletResponse
											+ "Can't write the configuration.");
					response.sendRedirect(targetPage);
					return;
				}

				// the CCS page shows and saves CcsContextContainer's settings: reload them
				CcsContextContainer.getInstance(servletContext, request).update(servletContext, request);

				// The message is stored only when something was added; for example, after a
				// template copy it holds both the not-found note and the copied note.
				if (servletResponse.length() > 0)
					request.getSession().setAttribute("servletResponse",
							servletResponse);

				request.getSession().setAttribute("modified", true);
				response.sendRedirect("ccs_config_no_frame.jsp");
			} else {
				// writes new LDAP configuration

				context.writeNewLdapConfig(getServletContext(),
						request.getParameter("LDAPServerAddress"), request
								.getParameter("LDAPUser"),
						request.getParameter("LDAPPassword"),
						request.getParameter("SearchBase"),
						request.getParameter("TelePhoneNumberMatch"),
						request.getParameter("MaxLengthCIWildcardNumber"),
						request.getParameter("FirstNameSurName"), request
								.getParameter("LDAPSurname"), request
								.getParameter("FirstName"), request
								.getParameter("DisplayName"), request
								.getParameter("QueryName"), request
								.getParameter("Department"), request
								.getParameter("Locality"), request
								.getParameter("Mail"), request
								.getParameter("Fax"), request
								.getParameter("RoomNumber"), request
								.getParameter("SearchNumber"), request
								.getParameter("TelephoneNumber"), request
								.getParameter("TelephoneNumberSearchable"),
						request.getParameter("MobilePhoneNumber"),
						request.getParameter("MobilePhoneNumberSearchable"),
						request.getParameter("AlternatePhoneNumber1"),
						request.getParameter("AlternatePhoneNumber1Searchable"),
						request.getParameter("AlternatePhoneNumber2"),
						request.getParameter("AlternatePhoneNumber2Searchable"),
						request.getParameter("Organisation"), request
								.getParameter("Country"), request
								.getParameter("SCDID"), request
								.getParameter("POBOX"), request
								.getParameter("Description"), request
								.getParameter("Building"), request
								.getParameter("LdapNumberFormat"));

				// Unlike the other branch, this one does not reload CcsContextContainer after
				// writeNewLdapConfig.
				request.getSession().setAttribute("modified", true);
				response.sendRedirect("ccs_ldap_config_no_frame.jsp");
			}
		}
	}

	/**
	 * Redirects to the configuration page.
	 * 
	 * @param request
	 *            HttpServletRequest over the pages -- configuration datas.
	 * @param response
	 *            HttpServletResponse redirecting to the configuration page.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, UnavailableException {
		PrintWriter out = response.getWriter();
		
		// testing authentication status
		// Person should be logged in
		CheckLoggedStatus loggedStatus = new CheckLoggedStatus();
		if (!loggedStatus.isLoggedIn(request)) {
			// Person is not logged in
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
		} else {
			try {
				// The container is loaded even though doGet only redirects, so an unreadable
				// configuration produces UnavailableException instead of a redirect.
				context = contextContainer.getInstance(getServletContext(),
						request);
			} catch (IOException e) {
				throw new UnavailableException("Couldn't read config file.");
			}

			response.setContentType("text/html");

			out.println("<html><head><title>Configuration page of CCS</title></head><body>");

			// The presence of LDAP chooses the LDAP page, matching the branch taken in doPost.
			if (request.getParameter("LDAP") != null)
				response.sendRedirect("ccs_ldap_config_no_frame.jsp");
			else
				response.sendRedirect("ccs_config_no_frame.jsp");
		}
	}
}
