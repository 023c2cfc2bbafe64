<%@ page contentType="text/html; charset=UTF-8" import="java.util.ArrayList,cgn.xci.gui.beans.ConfigBean,cgn.xci.gui.dataTypes.DataXmlAppl" %>
<jsp:useBean id="dbReader" class="cgn.xci.gui.beans.DbReaderBean" scope="page" />
<html>
<head><title>XCI GUI - Modify a device</title></head>
<body>
<h2>Modify a device</h2>
<%@ include file="menu.jsp" %>
<%
	if (session.getAttribute("DeviceModifyServletResponse") != null) {
%><p style="color:red"><%= session.getAttribute("DeviceModifyServletResponse") %></p><%
		session.removeAttribute("DeviceModifyServletResponse");
	}
	String deviceId = (String) session.getAttribute("device_id");
	String setUserGroup = (session.getAttribute("setUserGroup") == null) ? "Not assigned" : (String) session.getAttribute("setUserGroup");
	ArrayList<ArrayList<String>> userGroups = (ArrayList<ArrayList<String>>) session.getAttribute("allUserGroups");
	ArrayList<DataXmlAppl> applications = dbReader.getApplications();
	String buttons = " ";
	for (DataXmlAppl app : dbReader.getApplicationsByDevice(Integer.parseInt(deviceId))) {
		buttons += app.getButton() + ":" + app.getXmlAppId() + " ";
	}
%>
<p><a href="device_search.jsp">Search devices</a></p>
<form method="post" action="DeviceModifyServlet">
	<input type="hidden" name="device_id" value="<%= deviceId %>">
	<input type="hidden" name="domain_id" value="<%= session.getAttribute("domainId") %>">
	<input type="hidden" name="adaptor_id" value="<%= session.getAttribute("adaptorId") %>">
	<input type="hidden" name="orig_extension" value="<%= session.getAttribute("extension") %>">
	<input type="hidden" name="orig_password" value="<%= session.getAttribute("password") %>">
	<input type="hidden" name="orig_device_type" value="<%= session.getAttribute("device_type") %>">
	<input type="hidden" name="orig_language" value="<%= session.getAttribute("language") %>">
	<input type="hidden" name="orig_setUserGroup" value="<%= setUserGroup %>">
	<p>Adapter <%= session.getAttribute("adaptorName") %></p>
	<p>Extension <input type="text" name="extension" value="<%= session.getAttribute("extension") %>"></p>
	<p>Password <input type="text" name="password" value="<%= session.getAttribute("password") %>"></p>
	<p>Device type <input type="text" name="deviceType" value="<%= session.getAttribute("device_type") %>"></p>
	<p>Language <select name="language">
<% for (String language : ConfigBean.getInstance().getSupportedDeviceLanguages().split(",")) { %>
		<option <%= language.trim().equals(session.getAttribute("language")) ? "selected" : "" %>><%= language.trim() %></option>
<% } %>
	</select></p>
	<p>User group <select name="usergroup">
		<option>Not assigned</option>
<% if (userGroups != null) for (ArrayList<String> group : userGroups) { %>
		<option value="<%= group.get(0) %>" <%= group.get(0).equals(setUserGroup) ? "selected" : "" %>><%= group.get(1) %></option>
<% } %>
	</select></p>
	<p>Buttons<br><select name="addedButtons" multiple size="8">
<% for (int button = 1; button <= 8; button++) for (DataXmlAppl app : applications) { %>
		<option value="<%= button %>:<%= app.getXmlAppId() %>" <%= buttons.contains(" " + button + ":" + app.getXmlAppId() + " ") ? "selected" : "" %>>Button <%= button %>: <%= app.getName() %></option>
<% } %>
	</select></p>
	<input type="submit" value="Save">
</form>
</body>
</html>
