<%@ page contentType="text/html; charset=UTF-8" import="cgn.config.message.ConfigMsg,java.util.List,java.util.Map" %>
<html>
<head><title>XCI GUI - Multi-LDAP</title></head>
<body>
<h2>Multi-LDAP</h2>
<%@ include file="menu.jsp" %>
<%
	if (session.getAttribute("advancedConfigInfo") != null) {
%><p style="color:red"><%= session.getAttribute("advancedConfigInfo") %></p><%
		session.removeAttribute("advancedConfigInfo");
	}
	Map<String, String> multiLdap = (Map<String, String>) session.getAttribute("MultiLDAP");
	List<ConfigMsg.ComponentEntry> ldapConfigs = (List<ConfigMsg.ComponentEntry>) session.getAttribute("LdapConfigs");
%>
<p>LDAP configuration in use: <%= session.getAttribute("UsedLDAP") %></p>
<h3>Entries of MultiLDAP</h3>
<table border="1">
	<tr><th>Name</th><th>Value</th></tr>
<% if (multiLdap != null) for (Map.Entry<String, String> entry : multiLdap.entrySet()) { %>
	<tr><td><%= entry.getKey() %></td><td><%= entry.getValue() %></td></tr>
<% } %>
</table>
<h3>LDAP configuration components</h3>
<table border="1">
	<tr><th>Id</th><th>Name</th></tr>
<% if (ldapConfigs != null) for (ConfigMsg.ComponentEntry entry : ldapConfigs) { %>
	<tr><td><%= entry.getIdComponent() %></td><td><%= entry.getName() %></td></tr>
<% } %>
</table>
<p><a href="ldap_list.jsp">Back to the LDAP configurations</a></p>
</body>
</html>
