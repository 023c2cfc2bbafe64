<%@ page contentType="text/html; charset=UTF-8" import="cgn.xci.gui.ApplSetUtils.CcsContextContainer,cgn.xci.gui.ApplSetUtils.UserGroup,java.util.List" %>
<html>
<head><title>XCI GUI - User groups</title></head>
<body>
<h2>User groups</h2>
<%@ include file="menu.jsp" %>
<%
	for (String message : new String[] { "servletResponseError", "error" }) {
		if (session.getAttribute(message) != null) {
%><p style="color:red"><%= session.getAttribute(message) %></p><%
			session.removeAttribute(message);
		}
	}
	List<UserGroup> groups = CcsContextContainer.getInstance(application, request).getAllUserGroups();
%>
<table border="1">
	<tr><th>Name</th><th>Description</th><th></th><th></th></tr>
<% if (groups != null) for (UserGroup group : groups) { %>
	<tr>
		<td><%= group.getName() %></td>
		<td><%= group.getDesc() %></td>
		<td><a href="userConfigAssign.jsp?groupid=<%= group.getId() %>">LDAP configurations</a></td>
		<td><a href="DeleteUserGroup?id=<%= group.getId() %>">delete</a></td>
	</tr>
<% } %>
</table>
<form method="post" action="AddNewUserGroup">
	Name: <input type="text" name="Name">
	Description: <input type="text" name="Desc">
	<input type="submit" value="Add">
</form>
</body>
</html>
