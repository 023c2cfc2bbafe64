<%@ page contentType="text/html; charset=UTF-8" import="cgn.xci.gui.dataTypes.DataBan" %>
<jsp:useBean id="dbReader" class="cgn.xci.gui.beans.DbReaderBean" scope="page" />
<html>
<head><title>XCI GUI - Ban list</title></head>
<body>
<h2>Ban list</h2>
<%@ include file="menu.jsp" %>
<%
	if (session.getAttribute("BanListRemoveResponse") != null) {
%><p style="color:red"><%= session.getAttribute("BanListRemoveResponse") %></p><%
		session.removeAttribute("BanListRemoveResponse");
	}
%>
<table border="1">
	<tr><th>Address</th><th>Type</th><th>Last failure</th><th>Failures</th><th></th></tr>
<% for (DataBan ban : dbReader.getDataBan()) { %>
	<tr>
		<td><%= ban.getBanID() %></td>
		<td><%= ban.getBanType() %></td>
		<td><%= ban.getLastFail() %></td>
		<td><%= ban.getNumFail() %></td>
		<td><a href="BanListRemove?id=<%= ban.getId() %>">remove</a></td>
	</tr>
<% } %>
</table>
</body>
</html>
