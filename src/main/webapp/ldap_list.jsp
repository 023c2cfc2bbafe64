<%@ page contentType="text/html; charset=UTF-8" import="cgn.xci.gui.ApplSetUtils.CcsContextContainer,cgn.xci.gui.ApplSetUtils.LdapContext,java.net.URLEncoder" %>
<html>
<head><title>XCI GUI - LDAP configurations</title></head>
<body>
<h2>LDAP configurations</h2>
<%@ include file="menu.jsp" %>
<%
	if (session.getAttribute("ldap_list_message") != null) {
%><p style="color:red"><%= session.getAttribute("ldap_list_message") %></p><%
		session.removeAttribute("ldap_list_message");
	}
	CcsContextContainer ccc = CcsContextContainer.getInstance(application, request);
	String defaultName = ccc.getDefaultLdapContext().getLDAP_CONFIG_NAME();
%>
<p>Default LDAP configuration: <a href="LdapConfigEdit?default=true"><%= defaultName %></a></p>
<table border="1">
	<tr><th>Name</th><th>Enabled</th><th></th><th></th></tr>
<% for (LdapContext ldap : ccc.getAllLdapcontexts()) {
	String name = URLEncoder.encode(ldap.getLDAP_CONFIG_NAME(), "UTF-8"); %>
	<tr>
		<td><%= ldap.getLDAP_CONFIG_NAME() %><%= ldap.getLDAP_CONFIG_NAME().equals(defaultName) ? " (default)" : "" %></td>
		<td><%= ldap.isEnabled() ? "yes" : "no" %></td>
		<td><a href="LdapConfigEdit?name=<%= name %>">edit</a></td>
		<td><a href="DeleteLdapConfig?name=<%= name %>">delete</a></td>
	</tr>
<% } %>
</table>
<form method="post" action="AddNewLdap">
	New configuration: <input type="text" name="name"> <input type="submit" value="Add">
</form>
<form method="post" action="SynchronizeDBs">
	<input type="submit" value="Synchronize with the configuration database">
</form>
<p><a href="ActivateMultiLDAP">Activate multi-LDAP</a></p>
</body>
</html>
