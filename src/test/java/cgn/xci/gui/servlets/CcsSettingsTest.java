/*
 * Exercises the CCS settings servlets CcsConfig and config against a fresh installation, after
 * LdapConfigurationTest.ccc has run. Settings are read back three ways: from the session
 * attributes a servlet sets, from a GeneralContext built anew, and from a contextContainer rebuilt
 * by clearing its static instance through reflection. The last test covers the per-phone search
 * history of contextContainer.
 */
package cgn.xci.gui.servlets;

import static cgn.xci.gui.TestSupport.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.mock;

import cgn.config.message.ConfigMsg;
import cgn.csta.configdbclient.ConfigDBClient;
import cgn.xci.gui.ApplSetUtils.CcsContextContainer;
import cgn.xci.gui.ApplSetUtils.GeneralContext;
import cgn.xci.gui.ApplSetUtils.contextContainer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Test;

/** The CCS settings (CcsConfig and config) and the search history of contextContainer. */
public class CcsSettingsTest {

	/**
	 * One mocked context serves every GeneralContext and contextContainer built here; none of its
	 * methods are stubbed, so each returns Mockito's default.
	 */
	private final ServletContext context = mock(ServletContext.class);

	@Before
	public void setUp() throws Exception {
		freshInstallation();
		// Runs after freshInstallation so that it works on the newly created stores.
		LdapConfigurationTest.ccc();
	}

	/** A new contextContainer, as the first call after a start builds it. */
	private contextContainer restart() throws Exception {
		Field instance = contextContainer.class.getDeclaredField("instanceOfContextContainer");
		instance.setAccessible(true);
		// Nulling the static instance makes the next getInstance build a new container, so a test
		// reads the stores and not values cached by an earlier instance.
		instance.set(null, null);
		return contextContainer.getInstance(context, request());
	}

	private HttpServletRequest post(javax.servlet.http.HttpServlet servlet, String redirect, String... parameters) throws Exception {
		HttpServletRequest request = request(parameters);
		HttpServletResponse response = response();
		// HttpServlet declares doPost protected, so it is called through the concrete type; any
		// servlet that is not a config is cast to CcsConfig.
		if (servlet instanceof config) {
			((config) servlet).doPost(request, response);
		} else {
			((CcsConfig) servlet).doPost(request, response);
		}
		// Each post checks its redirect first; callers then inspect the session of the returned
		// request.
		assertEquals(redirect, redirect(response));
		return request;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void ccsSettingsWithANewLdapConfigurationFromTheTemplate() throws Exception {
		HttpServletRequest request = request();
		HttpServletResponse response = response();
		init(new CcsConfig()).doGet(request, response);
		assertEquals("ccs_config_no_frame.jsp", redirect(response));
		// A GET lists the two configurations the installation has and names default.cfg as the
		// default.
		assertEquals("[default.cfg, template.cfg]", ((List<String>) request.getSession().getAttribute("ldaps")).toString());
		assertEquals("default.cfg", request.getSession().getAttribute("defaultLdap"));

		// without login nothing is changed
		response = response();
		init(new CcsConfig()).doPost(request(session(false), "LdapConfigFile", "new.cfg", "PhoneCountryCode", "43"), response);
		assertEquals("index.jsp?errorMsg=Log in please!", redirect(response));
		// The unauthenticated post named new.cfg and 43, but the stored values are still
		// default.cfg and 49.
		assertEquals("default.cfg 49", new GeneralContext(context, request()).getLDAP_CONFIG_FILE() + " "
				+ new GeneralContext(context, request()).getPHONE_COUNTRY_CODE());

		// new.cfg does not exist, so the servlet copies template.cfg to it and reports both steps,
		// in that order, in servletResponse.
		request = post(init(new CcsConfig()), "ccs_config_no_frame.jsp", "LdapConfigFile", "new.cfg", "PhoneCountryCode", "43",
				"PhoneCityCode", "1", "PhoneCityPrefix", "5", "DialOutsideLineAccess", "9", "DialNationalPrefix", "0",
				"DialInternationalPrefix", "00", "ShowReverseMenu", "showReverse", "SatActivated", "SatActive");
		assertEquals("LDAP configuration file new.cfg not found!new LDAP configuration file new.cfg copied from template.cfg!",
				request.getSession().getAttribute("servletResponse"));
		// The copy must match its source entry by entry in the LDAPConfigFile map.
		assertEquals(new ConfigDBClient("template.cfg").readConfigMap("LDAPConfigFile"),
				new ConfigDBClient("new.cfg").readConfigMap("LDAPConfigFile"));
		GeneralContext read = new GeneralContext(context, request());
		// Seven settings are joined with spaces into one string and checked at once, including the
		// checkbox values showReverse and SatActive.
		assertEquals("new.cfg 43 1 5 9 showReverse SatActive", read.getLDAP_CONFIG_FILE() + " " + read.getPHONE_COUNTRY_CODE() + " "
				+ read.getPHONE_CITY_CODE() + " " + read.getPHONE_CITY_PREFIX() + " " + read.getDIAL_OUTSIDE_LINE_ACCESS() + " "
				+ read.getSHOW_REVERSE_ORDER() + " " + read.getSatActivated());

		// The request's LANGUAGE value lands in the URL, and %phone% stays in place for the
		// number.
		assertTrue(new GeneralContext(context, request("LANGUAGE", "de")).getBASE_CCS_APPL_URL().endsWith("/ccs/ccs?LANGUAGE=de&PHONE=%phone%"));

		// an existing configuration is taken as it is
		request = post(init(new CcsConfig()), "ccs_config_no_frame.jsp", "LdapConfigFile", "template.cfg");
		assertNull(request.getSession().getAttribute("servletResponse"));
		assertEquals("template.cfg", new GeneralContext(context, request()).getLDAP_CONFIG_FILE());
	}

	@Test
	public void configServletSettingsAreKeptAcrossARestartAndItsLdapWrite() throws Exception {
		// Three separate restarts each read 49, 89 and 700 from the stores, so the values come
		// from the stores and not from one instance.
		assertEquals("49 89 700", restart().getPhoneCountryCode() + " " + restart().getPhoneCityCode() + " " + restart().getPhoneCityPrefix());
		post(init(new config()), "ccs_config_no_frame.jsp", "LdapConfigFile", "default.cfg", "PhoneCountryCode", "41",
				"PhoneCityCode", "44", "PhoneCityPrefix", "6", "TrayServletURL", "https://localhost:8443/ccs/Tray2", "SCDURL", "https://localhost:8443/scd2",
				"DialOutsideLineAccess", "0", "DialNationalPrefix", "0", "DialInternationalPrefix", "00",
				"ShowReverseMenu", "showNameOnly", "SatActivated", "SatDeactive");
		// the settings now come from the component ccs_config, which has no BasePcApplUrl
		contextContainer cc = restart();
		// After the restart the values posted to config come back as 41, 44 and 6.
		assertEquals("41 44 6", cc.getPhoneCountryCode() + " " + cc.getPhoneCityCode() + " " + cc.getPhoneCityPrefix());
		assertEquals("https://localhost:8443/ccs/Tray2", cc.getTrayServletURL());
		assertEquals(contextContainer.SHOWNAMEONLY, cc.showReverseMenu());
		assertTrue(cc.getPcApplURL().endsWith("/ccs/phoneCard?PHONE=%phone%"));
		// The setter changes only this instance; the value is read back from the same object.
		cc.setTrayServletURL("https://localhost:8443/ccs/Tray2/new");
		assertEquals("https://localhost:8443/ccs/Tray2/new", cc.getTrayServletURL());

		// The LDAP form stores address and port as one value, and mail keeps its earlier mapping.
		// cc, still the current instance, splits dir.example.com:3268 into host and port without a
		// restart.
		post(init(new config()), "ccs_ldap_config_no_frame.jsp", "LDAP", "true", "LDAPServerAddress", "dir.example.com:3268", "QueryName", "uid");
		Map<String, String> stored = new ConfigDBClient("default.cfg").readConfigMap("LDAPConfigFile");
		assertEquals("dir.example.com:3268 uid mail", stored.get("DBEnv.ServerAddress") + " " + stored.get("AttrMap.queryname") + " "
				+ stored.get("AttrMap.mail"));
		assertEquals("dir.example.com 3268 uid", cc.getLDAPServerURL() + " " + cc.getLDAPServerPort() + " " + cc.getLDAPName());

		// the CCS page shows what config saved, and its Save keeps the URLs it has no fields for
		GeneralContext shown = CcsContextContainer.getInstance().getGeneralContext();
		assertEquals("41 44 showNameOnly", shown.getPHONE_COUNTRY_CODE() + " " + shown.getPHONE_CITY_CODE() + " " + shown.getSHOW_REVERSE_ORDER());
		post(init(new CcsConfig()), "ccs_config_no_frame.jsp", "LdapConfigFile", "default.cfg");
		stored = new ConfigDBClient("ccs_config").readConfigMap("ccs_config");
		// Posting only LdapConfigFile still leaves the two URLs that config stored.
		assertEquals("https://localhost:8443/ccs/Tray2 https://localhost:8443/scd2", stored.get("TrayServletUrl") + " " + stored.get("ScdUrl"));
	}

	@Test
	public void settingsWithoutAStoredScdUrlTakeTheDefault() throws Exception {
		ConfigDBClient store = new ConfigDBClient("test");
		List<ConfigMsg.ConfigurationEntry> entries = new ArrayList<ConfigMsg.ConfigurationEntry>();
		for (ConfigMsg.ConfigurationEntry entry : store.getAllConfiguration("config", "ccs_config")) {
			if (!entry.getName().equals("ScdUrl")) {
				entries.add(entry);
			}
		}
		// The list holds every ccs_config entry except ScdUrl and is passed with SET_MODE_DELETE
		// under the component's id. A restarted container must then report the default URL ending
		// in /ccs/d4w?scdid=.
		store.setConfiguration(entries, ConfigMsg.SetMode.SET_MODE_DELETE, store.getComponent("ccs_config", "config").getIdComponent());
		assertTrue(restart().getScdURL().endsWith("/ccs/d4w?scdid="));
	}

	@Test
	public void searchHistoryKeepsTheTenNewestAndMovesARepeatedItemToTheFront() throws Exception {
		contextContainer cc = restart();
		// Twelve searches for phone 4711 keep only ten, newest first: index 0 is name12, index 9
		// is name3, and name1 and name2 are dropped. The query string comes back without its
		// leading PHONE=4711.
		for (int i = 1; i <= 12; i++) {
			cc.setLastSearch("4711", "name" + i, "PHONE=4711&search=name" + i);
		}
		assertEquals(10, cc.noOfLastSearchesSaved("4711"));
		assertArrayEquals(new String[] { "name12", "&search=name12" }, cc.getSearchQueryString("4711", 0));
		assertArrayEquals(new String[] { "name3", "&search=name3" }, cc.getSearchQueryString("4711", 9));

		// name5 was at index 7. Repeating it with a new query moves it to index 0 with that query,
		// so name12 shifts to index 1, name3 stays at index 9 and the count stays 10.
		cc.setLastSearch("4711", "name5", "PHONE=4711&search=name5&page=2");
		assertEquals(10, cc.noOfLastSearchesSaved("4711"));
		assertArrayEquals(new String[] { "name5", "&search=name5&page=2" }, cc.getSearchQueryString("4711", 0));
		assertEquals("name12", cc.getSearchQueryString("4711", 1)[0]);
		assertEquals("name3", cc.getSearchQueryString("4711", 9)[0]);
		// Each phone keeps its own history, so 4712 has none.
		assertEquals(0, cc.noOfLastSearchesSaved("4712"));

		cc.deleteLastSearches("4711");
		assertEquals(0, cc.noOfLastSearchesSaved("4711"));
		// After deletion an index gives a two-element array of nulls rather than an exception.
		assertArrayEquals(new String[2], cc.getSearchQueryString("4711", 0));
	}
}
