/*
 * Drives the user-group servlets with TestSupport's request and response objects and checks their
 * redirects, the error text left in the session and the rows left in the database. Each test
 * starts from a fresh installation plus LdapConfigurationTest.ccc(), and the assign and detach
 * helper always targets group id 1.
 */
package cgn.xci.gui.servlets;

import static cgn.xci.gui.TestSupport.*;
import static org.junit.Assert.*;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Test;

/** User groups and their LDAP configurations. */
public class UserGroupTest {

	@Before
	public void setUp() throws Exception {
		freshInstallation();
		LdapConfigurationTest.ccc();
	}

	/**
	 * Returns the session attribute servletResponseError, which is the refusal text, or null once
	 * the group is stored; the redirect is userConfigList.jsp either way.
	 */
	private Object addGroup(String name, String desc) throws Exception {
		HttpServletRequest request = request("Name", name, "Desc", desc);
		HttpServletResponse response = response();
		init(new AddNewUserGroup()).doPost(request, response);
		assertEquals("userConfigList.jsp", redirect(response));
		return request.getSession().getAttribute("servletResponseError");
	}

	/**
	 * Assign posts to AssignLdapConfig and detach gets DetachLdapConfig; both must return to the
	 * assignment page of group 1.
	 */
	private void assignOrDetach(boolean assign, String name) throws Exception {
		HttpServletResponse response = response();
		if (assign) {
			init(new AssignLdapConfig()).doPost(request("name", name, "groupid", "1"), response);
		} else {
			init(new DetachLdapConfig()).doGet(request("name", name, "groupid", "1"), response);
		}
		assertEquals("userConfigAssign.jsp?groupid=1", redirect(response));
	}

	@Test
	public void addRefusesEmptyAndTakenNamesAndDeleteRemovesMappings() throws Exception {
		assertEquals("User group short name cannot be empty!", addGroup("", "Sales team"));
		assertEquals("User group description cannot be empty!", addGroup("sales", ""));
		assertNull(addGroup("sales", "Sales team"));
		// Refused by name alone although the description differs; the query below still shows one
		// row.
		assertEquals("User group must be unique! A configuration already exists with this name.", addGroup("sales", "Other"));
		assertEquals("1|sales|Sales team", query("SELECT * FROM tbl_ldap_usr_grp"));
		assertEquals("sales", cgn.xci.gui.ApplSetUtils.CcsContextContainer.getInstance().getAllUserGroups().get(0).getName());

		assignOrDetach(true, "default.cfg");
		// The device mapping is written straight to the table, so the delete must also clear
		// mappings that no servlet created.
		execute("INSERT INTO tbl_usrgrp_device_map VALUES (7, 1)");
		HttpServletResponse response = response();
		init(new DeleteUserGroup()).doGet(request("id", "1"), response);
		assertEquals("userConfigList.jsp", redirect(response));
		assertEquals("0|0|0", query("SELECT (SELECT count(*) FROM tbl_ldap_usr_grp), (SELECT count(*) FROM tbl_usrgrp_device_map), "
				+ "(SELECT count(*) FROM tbl_ldap_map_grp_conf)"));
	}

	@Test
	public void assignAndDetachLdapConfigurations() throws Exception {
		assignOrDetach(true, "default.cfg");
		// A second assign of default.cfg adds no row; the query shows one row each for
		// configuration ids 1 and 2.
		assignOrDetach(true, "default.cfg");
		assignOrDetach(true, "template.cfg");
		assertEquals("1|1;1|2", query("SELECT * FROM tbl_ldap_map_grp_conf ORDER BY ldapconfid"));
		// the page lists the enabled ones
		assertEquals("[default.cfg]", LdapConfigurationTest.names(
				cgn.xci.gui.ApplSetUtils.CcsContextContainer.getInstance().getAssociatedLdapContexts("1")).toString());
		// Only the template.cfg row, configuration id 2, is left.
		assignOrDetach(false, "default.cfg");
		assertEquals("1|2", query("SELECT * FROM tbl_ldap_map_grp_conf"));
	}

	@Test
	public void requestsWithoutLoginChangeNothing() throws Exception {
		addGroup("sales", "Sales team");
		assignOrDetach(true, "default.cfg");
		HttpServletResponse[] responses = { response(), response(), response(), response() };
		init(new AddNewUserGroup()).doGet(request(session(false), "Name", "other", "Desc", "Other"), responses[0]);
		init(new AssignLdapConfig()).doPost(request(session(false), "name", "template.cfg", "groupid", "1"), responses[1]);
		init(new DetachLdapConfig()).doGet(request(session(false), "name", "default.cfg", "groupid", "1"), responses[2]);
		init(new DeleteUserGroup()).doGet(request(session(false), "id", "1"), responses[3]);
		for (HttpServletResponse response : responses) {
			assertEquals("index.jsp?errorMsg=Log in please!", redirect(response));
		}
		// The group row (id, name) comes first, then the mapping row (group, configuration), so
		// neither the second group, template.cfg, the detach nor the delete took effect.
		assertEquals("1|sales;1|1", query("SELECT id, name FROM tbl_ldap_usr_grp UNION ALL SELECT * FROM tbl_ldap_map_grp_conf"));
	}
}
