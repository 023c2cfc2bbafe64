<%@ page contentType="text/html; charset=UTF-8" import="cgn.xci.gui.ApplSetUtils.LdapContext" %>
<html>
<head><title>XCI GUI - LDAP configuration</title></head>
<body>
<h2>LDAP configuration</h2>
<%@ include file="menu.jsp" %>
<%
	if (session.getAttribute("modified") != null) {
%><p style="color:red">The LDAP configuration was saved.</p><%
		session.removeAttribute("modified");
	}
	LdapContext ldap = (LdapContext) session.getAttribute("ldap");
	if (ldap == null) {
		response.sendRedirect("ldap_list.jsp");
		return;
	}
	String[] phones = ldap.getSTR_PHONE_ARY();
	String[] searchable = ldap.getSTR_PHONE_ARY_SEARCHABLE();
	String[][] fields = {
		{ "LDAP server (host:port)", "LDAPServerAddress", ldap.getLDAP_SERVER_URL().equals("") ? "" : ldap.getLDAP_SERVER_URL() + ":" + ldap.getLDAP_SERVER_PORT() },
		{ "User", "LDAPUser", ldap.getLDAP_USERNAME() },
		{ "Password", "LDAPPassword", ldap.getLDAP_PASSWORD() },
		{ "Search base", "SearchBase", ldap.getLDAP_BASE_DN() },
		{ "Telephone number match", "TelePhoneNumberMatch", ldap.getTelePhoneNumberMatch() },
		{ "Wildcard up to number length", "MaxLengthCIWildcardNumber", String.valueOf(ldap.getMaxLengthCIWildcardNumber()) },
		{ "Name order (firstnameSurname)", "FirstNameSurName", ldap.getFirstnameSurname() },
		{ "Number format (canonical)", "LdapNumberFormat", ldap.getCanonicalNumbersInLdap() },
		{ "Query name", "QueryName", ldap.getSTR_NAME() },
		{ "Surname", "LDAPSurname", ldap.getSTR_SURNAME() },
		{ "First name", "FirstName", ldap.getSTR_GIVENNAME() },
		{ "Display name", "DisplayName", ldap.getSTR_DISPLAY_NAME() },
		{ "Search number", "SearchNumber", ldap.getSTR_SEARCH_PHONE() },
		{ "Telephone number", "TelephoneNumber", phones[0] },
		{ "Telephone number searchable", "TelephoneNumberSearchable", searchable[0] },
		{ "Mobile number", "MobilePhoneNumber", phones[1] },
		{ "Mobile number searchable", "MobilePhoneNumberSearchable", searchable[1] },
		{ "Alternate number 1", "AlternatePhoneNumber1", phones[2] },
		{ "Alternate number 1 searchable", "AlternatePhoneNumber1Searchable", searchable[2] },
		{ "Alternate number 2", "AlternatePhoneNumber2", phones[3] },
		{ "Alternate number 2 searchable", "AlternatePhoneNumber2Searchable", searchable[3] },
		{ "Mail", "Mail", ldap.getSTR_EMAIL() },
		{ "Fax", "Fax", ldap.getSTR_FAX() },
		{ "Department", "Department", ldap.getSTR_DEPARTMENT() },
		{ "Locality", "Locality", ldap.getSTR_LOCATION() },
		{ "Room number", "RoomNumber", ldap.getSTR_ROOM() },
		{ "Organisation", "Organisation", ldap.getSTR_COMPANY() },
		{ "Country", "Country", ldap.getSTR_COUNTRY() },
		{ "SCD id", "SCDID", ldap.getSTR_SCDID() },
		{ "PO box", "POBOX", ldap.getSTR_POBOX() },
		{ "Description", "Description", ldap.getSTR_DESCRPT() },
		{ "Building", "Building", ldap.getSTR_BUILDING() } };
	String wildcard = ldap.getAutomaticWildcard();
%>
<form method="post" action="LdapConfigEdit">
	<input type="hidden" name="name" value="<%= ldap.getLDAP_CONFIG_NAME() %>">
	<table border="1">
		<tr><td>Name</td><td><%= ldap.getLDAP_CONFIG_NAME() %></td></tr>
		<tr><td>Enabled</td><td><input type="checkbox" name="enabled"<%= ldap.isEnabled() ? " checked" : "" %>></td></tr>
		<tr><td>SSL</td><td><input type="checkbox" name="isSsl"<%= ldap.isSsl() ? " checked" : "" %>></td></tr>
<% for (String[] field : fields) { %>
		<tr><td><%= field[0] %></td><td><input type="<%= field[1].equals("LDAPPassword") ? "password" : "text" %>" name="<%= field[1] %>" value="<%= field[2] == null ? "" : field[2] %>"></td></tr>
<% } %>
		<tr><td>Automatic wildcard</td><td><select name="automaticWildcard">
			<option value="startsWith"<%= "onlyEnd".equals(wildcard) ? " selected" : "" %>>starts with (wildcard at the end)</option>
			<option value="endsWith"<%= "onlyStart".equals(wildcard) ? " selected" : "" %>>ends with (wildcard at the start)</option>
			<option value="contains"<%= "both".equals(wildcard) ? " selected" : "" %>>contains (wildcard at both ends)</option>
		</select></td></tr>
	</table>
	<input type="submit" value="Save">
</form>
<p><a href="ldap_list.jsp">Back to the LDAP configurations</a></p>
</body>
</html>
