<%@ page contentType="text/html; charset=UTF-8" import="cgn.xci.gui.dataTypes.DataBanConf" %>
<jsp:useBean id="dbReader" class="cgn.xci.gui.beans.DbReaderBean" scope="page" />
<html>
<head><title>XCI GUI - Ban settings</title></head>
<body>
<h2>Ban settings</h2>
<%@ include file="menu.jsp" %>
<%
	if (session.getAttribute("BanListConfigModifcationServletResponse") != null) {
%><p style="color:red"><%= session.getAttribute("BanListConfigModifcationServletResponse") %></p><%
		session.removeAttribute("BanListConfigModifcationServletResponse");
	}
	String bench = "";
	String masterlogin = "";
%>
<table border="1">
	<tr><th>Name</th><th>Value</th><th>Description</th></tr>
<%
	for (DataBanConf conf : dbReader.getDataBanConf()) {
		if ("enabled".equals(conf.getName()) && "true".equals(conf.getValue())) {
			bench = "checked";
		}
		if ("master_login".equals(conf.getName()) && "true".equals(conf.getValue())) {
			masterlogin = "checked";
		}
%>
	<tr><td><%= conf.getName() %></td><td><%= conf.getValue() %></td><td><%= conf.getDesc() %></td></tr>
<% } %>
</table>
<form method="post" action="BanListConfigModifcationServlet">
	<p><input type="checkbox" name="bench" <%= bench %>> Suspend addresses after failed logins</p>
	<p><input type="checkbox" name="masterlogin" <%= masterlogin %>> Master login: never suspend this machine</p>
	<input type="submit" value="Save">
</form>
</body>
</html>
