<%@ page contentType="text/html; charset=UTF-8" import="cgn.xci.gui.ApplSetUtils.contextContainer" %>
<html>
<head><title>XCI GUI - LDAP parameters of the CCS application</title></head>
<body>
<h2>LDAP parameters of the CCS application</h2>
<%@ include file="menu.jsp" %>
<%
	if (session.getAttribute("modified") != null) {
%><p style="color:red">The LDAP parameters were saved.</p><%
		session.removeAttribute("modified");
	}
	contextContainer cc = contextContainer.getInstance(application, request);
	String[] phones = cc.getLDAPPhoneAry();
	String[] searchable = cc.getLDAPPhoneSearchableAry();
	String[][] fields = {
		{ "LDAP server (host:port)", "LDAPServerAddress", cc.getLDAPServerURL().equals("") ? "" : cc.getLDAPServerURL() + ":" + cc.getLDAPServerPort() },
		{ "User", "LDAPUser", cc.getLDAPUsername() },
		{ "Password", "LDAPPassword", cc.getLDAPPassword() },
		{ "Search base", "SearchBase", cc.getLDAPBaseDN() },
		{ "Telephone number match", "TelePhoneNumberMatch", cc.getTelePhoneNumberMatch() },
		{ "Wildcard up to number length", "MaxLengthCIWildcardNumber", String.valueOf(cc.getMaxLengthCIWildcardNumber()) },
		{ "Name order (firstnameSurname)", "FirstNameSurName", cc.getOrderFirstNameSurname() },
		{ "Number format (canonical)", "LdapNumberFormat", cc.getLDAPNumberFormat() },
		{ "Query name", "QueryName", cc.getLDAPName() },
		{ "Surname", "LDAPSurname", cc.getLDAPSurname() },
		{ "First name", "FirstName", cc.getLDAPgivenName() },
		{ "Display name", "DisplayName", cc.getLDAPdisplayName() },
		{ "Search number", "SearchNumber", cc.getLDAPSearchPhone() },
		{ "Telephone number", "TelephoneNumber", phones[0] },
		{ "Telephone number searchable", "TelephoneNumberSearchable", searchable[0] },
		{ "Mobile number", "MobilePhoneNumber", phones[1] },
		{ "Mobile number searchable", "MobilePhoneNumberSearchable", searchable[1] },
		{ "Alternate number 1", "AlternatePhoneNumber1", phones[2] },
		{ "Alternate number 1 searchable", "AlternatePhoneNumber1Searchable", searchable[2] },
		{ "Alternate number 2", "AlternatePhoneNumber2", phones[3] },
		{ "Alternate number 2 searchable", "AlternatePhoneNumber2Searchable", searchable[3] },
		{ "Mail", "Mail", cc.getLDAPeMail() },
		{ "Fax", "Fax", cc.getLDAPFax() },
		{ "Department", "Department", cc.getLDAPDepartment() },
		{ "Locality", "Locality", cc.getLDAPLocation() },
		{ "Room number", "RoomNumber", cc.getLDAPRoom() },
		{ "Organisation", "Organisation", cc.getLDAPCompany() },
		{ "Country", "Country", cc.getLDAPCountry() },
		{ "SCD id", "SCDID", cc.getLDAPSCDID() },
		{ "PO box", "POBOX", cc.getLDAPPOBox() },
		{ "Description", "Description", cc.getLDAPDescrpt() },
		{ "Building", "Building", cc.getLDAPBuilding() } };
%>
<p>LDAP configuration: <%= cc.getLDAPConfigFile() %></p>
<form method="post" action="config">
	<input type="hidden" name="LDAP" value="true">
	<table border="1">
<% for (String[] field : fields) { %>
		<tr><td><%= field[0] %></td><td><input type="<%= field[1].equals("LDAPPassword") ? "password" : "text" %>" name="<%= field[1] %>" value="<%= field[2] == null ? "" : field[2] %>"></td></tr>
<% } %>
	</table>
	<input type="submit" value="Save">
</form>
<p><a href="CcsConfig">Back to the CCS settings</a></p>
</body>
</html>
