<%@ page contentType="text/html; charset=UTF-8" import="cgn.xci.gui.ApplSetUtils.CcsContextContainer,cgn.xci.gui.ApplSetUtils.GeneralContext,java.util.List" %>
<html>
<head><title>XCI GUI - CCS settings</title></head>
<body>
<h2>CCS settings</h2>
<%@ include file="menu.jsp" %>
<%
	if (session.getAttribute("servletResponse") != null) {
%><p style="color:red"><%= session.getAttribute("servletResponse") %></p><%
		session.removeAttribute("servletResponse");
	}
	if (session.getAttribute("modified") != null) {
%><p style="color:red">The CCS settings were saved.</p><%
		session.removeAttribute("modified");
	}
	GeneralContext gc = CcsContextContainer.getInstance(application, request).getGeneralContext();
	List<String> ldaps = (List<String>) session.getAttribute("ldaps");
	String[][] fields = {
		{ "Phone country code", "PhoneCountryCode", gc.getPHONE_COUNTRY_CODE() },
		{ "Phone city code", "PhoneCityCode", gc.getPHONE_CITY_CODE() },
		{ "Phone city prefix", "PhoneCityPrefix", gc.getPHONE_CITY_PREFIX() },
		{ "Outside line access", "DialOutsideLineAccess", gc.getDIAL_OUTSIDE_LINE_ACCESS() },
		{ "National prefix", "DialNationalPrefix", gc.getDIAL_NATIONAL_PREFIX() },
		{ "International prefix", "DialInternationalPrefix", gc.getDIAL_INTERNATIONAL_PREFIX() } };
	String[][] selects = {
		{ "Name order", "ShowReverseMenu", gc.getSHOW_REVERSE_ORDER(), "showNormal", "showReverse", "showNameOnly" },
		{ "SAT", "SatActivated", gc.getSatActivated(), "SatActive", "SatDeactive" } };
%>
<form method="post" action="CcsConfig">
	<table border="1">
		<tr><td>Default LDAP configuration (a new name is copied from template.cfg)</td><td>
			<input type="text" name="LdapConfigFile" list="ldaps" value="<%= gc.getLDAP_CONFIG_FILE() %>">
			<datalist id="ldaps"><% if (ldaps != null) for (String ldap : ldaps) { %><option value="<%= ldap %>"><% } %></datalist>
			<%= gc.getLDAP_CONFIG_FILE().equals(session.getAttribute("defaultLdap")) ? "" : "(not among the LDAP configurations yet)" %>
		</td></tr>
<% for (String[] field : fields) { %>
		<tr><td><%= field[0] %></td><td><input type="text" name="<%= field[1] %>" value="<%= field[2] == null ? "" : field[2] %>"></td></tr>
<% } %>
<% for (String[] select : selects) { %>
		<tr><td><%= select[0] %></td><td><select name="<%= select[1] %>">
<% for (int i = 3; i < select.length; i++) { %>
			<option<%= select[i].equals(select[2]) ? " selected" : "" %>><%= select[i] %></option>
<% } %>
		</select></td></tr>
<% } %>
	</table>
	<input type="submit" value="Save">
</form>
<p><a href="config?LDAP=true">LDAP parameters of the CCS application</a></p>
</body>
</html>
