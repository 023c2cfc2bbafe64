<%
	if (!new cgn.xci.gui.src.CheckLoggedStatus().isLoggedIn(request)) {
		response.sendRedirect("index.jsp?errorMsg=Log in please!");
		return;
	}
%>
<p>
	<a href="main.jsp">Home</a> |
	<a href="ca_show.jsp">Connectivity adapters</a> |
	<a href="domain_show.jsp">Domains</a> |
	<a href="application_show.jsp">XML applications</a> |
	<a href="device_search.jsp">Devices</a> |
	<a href="device_import.jsp">Import / export</a> |
	<a href="ldap_list.jsp">LDAP configurations</a> |
	<a href="userConfigList.jsp">User groups</a> |
	<a href="CcsConfig">CCS settings</a> |
	<a href="config.jsp">Configuration</a> |
	<a href="banlist.jsp">Ban list</a> |
	<a href="bansettings.jsp">Ban settings</a>
</p>
<hr>
