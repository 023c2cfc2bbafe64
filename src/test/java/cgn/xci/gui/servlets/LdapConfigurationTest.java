/*
 * Tests the LDAP configuration servlets. Each configuration is kept both as a row in
 * tbl_ldap_configs and as an LDAPConfigFile component in the configuration store, read through
 * ConfigDBClient. setUp resets the database and builds the CcsContextContainer singleton with ccc
 * before each test. The helpers each wrap one servlet call and assert its redirect. The tests
 * cover naming rules, saving and reading back, login checks, deletion, synchronisation between the
 * two stores, MultiLDAP activation, and which configurations reach a phone through its user group.
 */
package cgn.xci.gui.servlets;

import static cgn.xci.gui.TestSupport.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.mock;

import cgn.config.message.ConfigMsg;
import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;
import cgn.xci.gui.ApplSetUtils.CcsContextContainer;
import cgn.xci.gui.ApplSetUtils.LdapContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Before;
import org.junit.Test;

/** LDAP configurations, and the LDAP configurations of a phone. */
public class LdapConfigurationTest {

	/**
	 * Gets the singleton with a mocked context and a request, then calls update on it with a new
	 * request, and returns that same instance.
	 */
	static CcsContextContainer ccc() throws Exception {
		ServletContext context = mock(ServletContext.class);
		CcsContextContainer ccc = CcsContextContainer.getInstance(context, request());
		ccc.update(context, request());
		return ccc;
	}

	/**
	 * Keeps list order, so assertions on the result also check the order of the contexts.
	 */
	static List<String> names(List<LdapContext> contexts) {
		List<String> names = new ArrayList<String>();
		for (LdapContext context : contexts) {
			names.add(context.getLDAP_CONFIG_NAME());
		}
		return names;
	}

	@Before
	public void setUp() throws Exception {
		freshInstallation();
		ccc();
	}

	/**
	 * The caller passes the expected redirect: ldap_list.jsp when the name is refused,
	 * ldap_config_edit.jsp when it is accepted.
	 */
	private HttpSession addNewLdap(String name, String redirect) throws Exception {
		HttpServletRequest request = request("name", name);
		HttpServletResponse response = response();
		init(new AddNewLdap()).doPost(request, response);
		assertEquals(redirect, redirect(response));
		return request.getSession();
	}

	/**
	 * Posts a complete edit form: checkboxes are sent as "on", and the address carries host and
	 * port together.
	 */
	private void saveLdap(String name) throws Exception {
		HttpServletRequest request = request("name", name, "enabled", "on", "isSsl", "on", "LDAPServerAddress", "ldap.example.com:636",
				"LDAPUser", "cn=reader", "SearchBase", "o=example", "MaxLengthCIWildcardNumber", "6", "automaticWildcard", "contains",
				"QueryName", "uid", "TelephoneNumber", "phone");
		HttpServletResponse response = response();
		init(new LdapConfigEdit()).doPost(request, response);
		assertEquals("ldap_config_edit.jsp", redirect(response));
	}

	/**
	 * Returns the message the servlet leaves for the list page.
	 */
	private String deleteLdap(String name) throws Exception {
		HttpServletRequest request = request("name", name);
		HttpServletResponse response = response();
		init(new DeleteLdapConfig()).doGet(request, response);
		assertEquals("ldap_list.jsp", redirect(response));
		return (String) request.getSession().getAttribute("ldap_list_message");
	}

	/**
	 * The redirect carries the group id back to the assignment page.
	 */
	private void assign(String name, String groupid) throws Exception {
		HttpServletResponse response = response();
		init(new AssignLdapConfig()).doPost(request("name", name, "groupid", groupid), response);
		assertEquals("userConfigAssign.jsp?groupid=" + groupid, redirect(response));
	}

	@Test
	public void addLdapConfigurationRefusesEmptyAndTakenNames() throws Exception {
		assertEquals("The unique configuration name cannot be null or empty!", addNewLdap("", "ldap_list.jsp").getAttribute("ldap_list_message"));
		// taken in core.db, and only in the configuration store
		new ConfigDBClient("test").addComponent("store.cfg", "LDAPConfigFile");
		for (String taken : new String[] { "default.cfg", "store.cfg" }) {
			HttpSession session = addNewLdap(taken, "ldap_list.jsp");
			assertTrue(((String) session.getAttribute("ldap_list_message")).startsWith("Name must be unique!"));
			assertNull(session.getAttribute("ldap"));
		}
		HttpSession session = addNewLdap("new.cfg", "ldap_config_edit.jsp");
		assertNull(session.getAttribute("ldap_list_message"));
		LdapContext ldap = (LdapContext) session.getAttribute("ldap");
		assertEquals("new.cfg", ldap.getLDAP_CONFIG_NAME());
		assertTrue(ldap.isEnabled());
		// Adding only opens the edit page with an enabled context; the empty result shows that no
		// row is written until the form is saved.
		assertEquals("", query("SELECT name FROM tbl_ldap_configs WHERE name='new.cfg'"));
	}

	@Test
	public void editedConfigurationIsSavedAndReadBack() throws Exception {
		saveLdap("new.cfg");
		Map<String, String> stored = new ConfigDBClient("new.cfg").readConfigMap("LDAPConfigFile");
		assertEquals("ldap.example.com:636", stored.get("DBEnv.ServerAddress"));
		assertEquals("yes", stored.get("DBEnv.IsSsl"));
		// The posted value "contains" is stored as "both".
		assertEquals("both", stored.get("DBEnv.automaticWildcard"));
		assertEquals("6", stored.get("DBEnv.MaxLengthCIWildcardNumber"));
		assertEquals("uid", stored.get("AttrMap.queryname"));
		assertEquals("phone", stored.get("AttrMap.number1"));
		assertEquals("new.cfg|yes", query("SELECT name, enabled FROM tbl_ldap_configs WHERE name='new.cfg'"));

		HttpServletRequest request = request("name", "new.cfg");
		HttpServletResponse response = response();
		init(new LdapConfigEdit()).doGet(request, response);
		assertEquals("ldap_config_edit.jsp", redirect(response));
		LdapContext ldap = (LdapContext) request.getSession().getAttribute("ldap");
		// Reading back splits the stored host:port at the colon into URL and port 636.
		assertEquals("ldap.example.com", ldap.getLDAP_SERVER_URL());
		assertEquals(636, ldap.getLDAP_SERVER_PORT());
		assertTrue(ldap.isEnabled() && ldap.isSsl());
		assertEquals("uid", ldap.getSTR_NAME());
		assertEquals("both", ldap.getAutomaticWildcard());

		// A request with a default parameter, even an empty one, opens default.cfg.
		request = request("default", "");
		init(new LdapConfigEdit()).doGet(request, response());
		assertEquals("default.cfg", ((LdapContext) request.getSession().getAttribute("ldap")).getLDAP_CONFIG_NAME());

		// a host without a port, and an empty wildcard length, which takes the default; posted after a restart
		java.lang.reflect.Field instance = CcsContextContainer.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		// Clearing the private _instance field through reflection leaves no container, as after a
		// restart, so the post below must work without one.
		instance.set(null, null);
		response = response();
		init(new LdapConfigEdit()).doPost(request("name", "new.cfg", "LDAPServerAddress", "ldap.example.com", "MaxLengthCIWildcardNumber", ""), response);
		assertEquals("ldap_config_edit.jsp", redirect(response));
		stored = new ConfigDBClient("new.cfg").readConfigMap("LDAPConfigFile");
		// A host without a port is stored with port 0, and the empty wildcard length falls back to
		// 4.
		assertEquals("ldap.example.com:0", stored.get("DBEnv.ServerAddress"));
		assertEquals("4", stored.get("DBEnv.MaxLengthCIWildcardNumber"));
	}

	@Test
	public void requestsWithoutLoginAreRefused() throws Exception {
		saveLdap("new.cfg");
		new ConfigDBClient("test").addComponent("store.cfg", "LDAPConfigFile");
		// The five requests match the calls below in order: edit, delete, add, synchronize,
		// activate. Each uses a session without login.
		HttpServletRequest[] requests = { request(session(false), "name", "new.cfg"), request(session(false), "name", "new.cfg"),
				request(session(false), "name", "other.cfg"), request(session(false)), request(session(false)) };
		HttpServletResponse[] responses = { response(), response(), response(), response(), response() };
		init(new LdapConfigEdit()).doGet(requests[0], responses[0]);
		init(new DeleteLdapConfig()).doGet(requests[1], responses[1]);
		init(new AddNewLdap()).doPost(requests[2], responses[2]);
		init(new SynchronizeDBs()).doPost(requests[3], responses[3]);
		init(new ActivateMultiLDAP()).doPost(requests[4], responses[4]);
		for (int i = 0; i < requests.length; i++) {
			assertEquals("index.jsp?errorMsg=Log in please!", redirect(responses[i]));
			// A refused request leaves no attribute at all in its session.
			assertFalse(requests[i].getSession().getAttributeNames().hasMoreElements());
		}
		// new.cfg is still present because the delete was refused, and store.cfg was not copied
		// because the synchronize was refused.
		assertEquals("new.cfg", query("SELECT name FROM tbl_ldap_configs WHERE name IN ('new.cfg', 'store.cfg')"));
		try {
			// getComponent throws ConfigDBException for an absent component; the test relies on
			// that to show MultiLDAP was not added.
			new ConfigDBClient("test").getComponent("LDAPConfigFile", "MultiLDAP");
			fail("component added");
		} catch (ConfigDBException e) {
			// not added
		}
	}

	@Test
	public void deleteRemovesConfigurationAndMappingsButNotTheDefault() throws Exception {
		saveLdap("new.cfg");
		// Creates the mapping that deleting new.cfg must remove with it.
		assign("new.cfg", "1");
		assertEquals("The default LDAP configuration cannot be deleted", deleteLdap("default.cfg"));
		assertEquals("default.cfg", query("SELECT name FROM tbl_ldap_configs WHERE name='default.cfg'"));

		assertEquals("Ldap configuration removed successfully.", deleteLdap("new.cfg"));
		assertEquals("", query("SELECT name FROM tbl_ldap_configs WHERE name='new.cfg'"));
		// No mapping rows remain, including the one assign created.
		assertEquals("0", query("SELECT count(*) FROM tbl_ldap_map_grp_conf"));
		try {
			new ConfigDBClient("test").getComponent("LDAPConfigFile", "new.cfg");
			fail("component kept");
		} catch (ConfigDBException e) {
			// removed from the store
		}
		// A second delete of the same name reports it as already removed from the store.
		assertEquals("Ldap configuration has already been removed from config database.", deleteLdap("new.cfg"));
	}

	@Test
	public void synchronizeCopiesConfigurationsOfTheStoreDisabled() throws Exception {
		new ConfigDBClient("test").addComponent("store.cfg", "LDAPConfigFile");
		HttpServletResponse response = response();
		init(new SynchronizeDBs()).doPost(request(), response);
		assertEquals("ldap_list.jsp", redirect(response));
		// A configuration found only in the store is copied into tbl_ldap_configs as disabled.
		assertEquals("store.cfg|no", query("SELECT name, enabled FROM tbl_ldap_configs WHERE name='store.cfg'"));
		// the list of the pages reads the same core.db
		assertTrue(names(CcsContextContainer.getInstance().getAllLdapcontexts()).contains("store.cfg"));
		// a configuration without entries, and one missing from the store, load with the defaults
		for (String name : new String[] { "store.cfg", "missing.cfg" }) {
			LdapContext ldap = new LdapContext(name, false);
			ldap.loadFromDb();
			// A component without entries, and a name absent from the store, both load the default
			// wildcard length of 4.
			assertEquals(4, ldap.getMaxLengthCIWildcardNumber());
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void activateMultiLdap() throws Exception {
		// the LDAP configuration in use is the one the CCS settings wrote
		HttpServletResponse response = response();
		// Sets template.cfg as the LDAP configuration in use, which ActivateMultiLDAP then reports
		// as UsedLDAP.
		init(new CcsConfig()).doPost(request("LdapConfigFile", "template.cfg"), response);
		HttpServletRequest request = request();
		response = response();
		init(new ActivateMultiLDAP()).doPost(request, response);
		assertEquals("ldaplist.jsp", redirect(response));
		HttpSession session = request.getSession();
		assertEquals("Component added.", session.getAttribute("advancedConfigInfo"));
		assertEquals("template.cfg", session.getAttribute("UsedLDAP"));
		assertTrue(((Map<String, String>) session.getAttribute("MultiLDAP")).isEmpty());
		List<String> components = new ArrayList<String>();
		for (ConfigMsg.ComponentEntry entry : (List<ConfigMsg.ComponentEntry>) session.getAttribute("LdapConfigs")) {
			components.add(entry.getName());
		}
		// The component list of LDAPConfigFile now ends with the new MultiLDAP entry after the two
		// configurations.
		assertEquals("[default.cfg, template.cfg, MultiLDAP]", components.toString());

		// Reuses the same request and session; once MultiLDAP exists, a second activation reports
		// failure in the same attribute.
		init(new ActivateMultiLDAP()).doPost(request, response());
		assertEquals("Add component wasn't successful.", session.getAttribute("advancedConfigInfo"));
	}

	@Test
	public void associatedLdapContextOfAPhone() throws Exception {
		saveLdap("new.cfg");
		assign("new.cfg", "1");
		assign("template.cfg", "1");
		// Device 7 with extension 4711 is put into group 1, to which both configurations were just
		// assigned.
		execute("INSERT INTO tbl_device (device_id, extension) VALUES (7, 4711)");
		execute("INSERT INTO tbl_usrgrp_device_map VALUES (7, 1)");
		// Rebuilt after the direct SQL inserts so the container reads the new device and mapping.
		CcsContextContainer ccc = ccc();
		// With the flag true only new.cfg, which saveLdap saved as enabled, is returned; with
		// false, template.cfg is listed as well.
		assertEquals("[new.cfg]", names(ccc.getAssociatedLdapContext("4711", true)).toString());
		assertEquals("[template.cfg, new.cfg]", names(ccc.getAssociatedLdapContext("4711", false)).toString());
		// Extension 4712 has no device, so it falls back to default.cfg.
		assertEquals("[default.cfg]", names(ccc.getAssociatedLdapContext("4712", true)).toString());
		// Removes only new.cfg's mapping, looked up by name. The next line shows that 4711 then
		// falls back to default.cfg as well.
		execute("DELETE FROM tbl_ldap_map_grp_conf WHERE ldapconfid=(SELECT id FROM tbl_ldap_configs WHERE name='new.cfg')");
		assertEquals("[default.cfg]", names(ccc.getAssociatedLdapContext("4711", true)).toString());
	}
}
