<%@ page contentType="text/html; charset=UTF-8" import="cgn.xci.gui.ApplSetUtils.CcsContextContainer,cgn.xci.gui.ApplSetUtils.LdapContext,java.net.URLEncoder" %>
<html>
<head><title>XCI GUI - LDAP configurations of a user group</title></head>
<body>
<h2>LDAP configurations of a user group</h2>
<%@ include file="menu.jsp" %>
<%
	String groupid = request.getParameter("groupid");
	CcsContextContainer ccc = CcsContextContainer.getInstance(application, request);
%>
<p>Enabled LDAP configurations assigned to the group:</p>
<table border="1">
	<tr><th>Name</th><th></th></tr>
<% for (LdapContext ldap : ccc.getAssociatedLdapContexts(groupid)) { %>
	<tr>
		<td><%= ldap.getLDAP_CONFIG_NAME() %></td>
		<td><a href="DetachLdapConfig?name=<%= URLEncoder.encode(ldap.getLDAP_CONFIG_NAME(), "UTF-8") %>&groupid=<%= groupid %>">detach</a></td>
	</tr>
<% } %>
</table>
<form method="post" action="AssignLdapConfig">
	<input type="hidden" name="groupid" value="<%= groupid %>">
	<select name="name">
<% for (LdapContext ldap : ccc.getAllLdapcontexts()) { %>
		<option><%= ldap.getLDAP_CONFIG_NAME() %></option>
<% } %>
	</select>
	<input type="submit" value="Assign">
</form>
<p><a href="userConfigList.jsp">Back to the user groups</a></p>
</body>
</html>
