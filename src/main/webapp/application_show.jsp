<%@ page contentType="text/html; charset=UTF-8" import="cgn.xci.gui.dataTypes.DataXmlAppl" %>
<jsp:useBean id="dbReader" class="cgn.xci.gui.beans.DbReaderBean" scope="page" />
<html>
<head><title>XCI GUI - XML applications</title></head>
<body>
<h2>XML applications</h2>
<%@ include file="menu.jsp" %>
<%
	for (String name : new String[] { "ApplicationAddServletResponse", "ApplicationModifyServletResult", "ApplicationDeleteServletResponse" }) {
		if (session.getAttribute(name) != null) {
%><p style="color:red"><%= session.getAttribute(name) %></p><%
			session.removeAttribute(name);
		}
	}
%>
<table border="1">
	<tr><th>Name</th><th>Description</th><th>URL</th><th></th><th></th></tr>
<% for (DataXmlAppl app : dbReader.getApplications()) { %>
	<tr>
		<td><%= app.getName() %></td>
		<td><%= app.getDescription() %></td>
		<td><%= app.getUrl() %></td>
		<td><a href="ApplicationModifyServlet?id=<%= app.getXmlAppId() %>">modify</a></td>
		<td><a href="ApplicationDeleteServlet?id=<%= app.getXmlAppId() %>">delete</a></td>
	</tr>
<% } %>
</table>
<h3>Add an XML application</h3>
<form method="post" action="ApplicationAddServlet">
	<p>Name <input type="text" name="name"></p>
	<p>Description <input type="text" name="description"></p>
	<p>URL <input type="text" name="url"></p>
	<input type="submit" value="Add">
</form>
</body>
</html>
