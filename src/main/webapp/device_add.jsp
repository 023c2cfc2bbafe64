<%@ page contentType="text/html; charset=UTF-8" import="java.util.ArrayList,cgn.xci.gui.beans.ConfigBean,cgn.xci.gui.dataTypes.DataCapInside,cgn.xci.gui.dataTypes.DataDomain,cgn.xci.gui.dataTypes.DataXmlAppl" %>
<jsp:useBean id="dbReader" class="cgn.xci.gui.beans.DbReaderBean" scope="page" />
<html>
<head><title>XCI GUI - Add devices</title></head>
<body>
<h2>Add devices</h2>
<%@ include file="menu.jsp" %>
<%
	for (String name : new String[] { "DeviceAddServletWarning", "DeviceAddServletResponse" }) {
		if (session.getAttribute(name) != null) {
%><p style="color:red"><%= session.getAttribute(name) %></p><%
			session.removeAttribute(name);
		}
	}
	// the domains offered are those bound to the chosen adapter
	ArrayList<DataCapInside> capInsides = dbReader.getCapInsides();
	String adaptorId = request.getParameter("capInsides");
	if (adaptorId == null && !capInsides.isEmpty()) {
		adaptorId = String.valueOf(capInsides.get(0).getCiId());
	}
	ArrayList<ArrayList<String>> userGroups = (ArrayList<ArrayList<String>>) session.getAttribute("allUserGroups");
	ArrayList<DataXmlAppl> applications = dbReader.getApplications();
%>
<p><a href="device_search.jsp">Search devices</a></p>
<form method="post" action="DeviceAddServlet">
	<p>Adapter <select name="capInsides" onchange="location='device_add.jsp?capInsides='+this.value">
<% for (DataCapInside ca : capInsides) { %>
		<option value="<%= ca.getCiId() %>" <%= String.valueOf(ca.getCiId()).equals(adaptorId) ? "selected" : "" %>><%= ca.getName() %></option>
<% } %>
	</select>
	Domain <select name="domains">
<% for (DataDomain domain : dbReader.getDomainsByAdaptorId(adaptorId)) { %>
		<option value="<%= domain.getDomainId() %>"><%= domain.getName() %></option>
<% } %>
	</select></p>
	<p>Extension <input type="text" name="extension"></p>
	<p><input type="checkbox" name="useRange"> Range from <input type="text" name="fromExtension"> to <input type="text" name="toExtension"></p>
	<p>Password <input type="text" name="password"></p>
	<p>Device type <input type="text" name="deviceType"></p>
	<p>Language <select name="language">
<% for (String language : ConfigBean.getInstance().getSupportedDeviceLanguages().split(",")) { %>
		<option><%= language.trim() %></option>
<% } %>
	</select></p>
	<p>User group <select name="usergroup">
		<option>Not assigned</option>
<% if (userGroups != null) for (ArrayList<String> group : userGroups) { %>
		<option value="<%= group.get(0) %>"><%= group.get(1) %></option>
<% } %>
	</select></p>
	<p>Buttons<br><select name="addedButtons" multiple size="8">
<% for (int button = 1; button <= 8; button++) for (DataXmlAppl app : applications) { %>
		<option value="<%= button %>:<%= app.getXmlAppId() %>">Button <%= button %>: <%= app.getName() %></option>
<% } %>
	</select></p>
	<input type="submit" value="Add">
</form>
</body>
</html>
