<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/xcigui.tld" prefix="xci" %>
<%
	String username = request.getParameter("username");
	String password = request.getParameter("password");
	if (username != null && password != null) {
%>
<xci:authenticateUser username="<%= username %>" password="<%= password %>" ipAddress="<%= request.getRemoteAddr() %>" />
<%
	}
	Object wait = pageContext.getAttribute("Wait");
	boolean suspended = wait != null && ((Integer) wait).intValue() > 0;
	boolean authorized = "ok".equals(pageContext.getAttribute("authResult")) || "ok".equals(session.getAttribute("sso"));
	session.removeAttribute("sso");
	if (suspended) {
		session.setAttribute("errorMsg", "Too many failed logins: login is suspended for " + (((Integer) wait).intValue() / 1000)
				+ " seconds, until " + new java.util.Date((Long) pageContext.getAttribute("EndOfSuspension")) + ".");
		response.sendRedirect("index.jsp");
	} else if (authorized) {
		session.setAttribute("loggedIn", "true");
		response.sendRedirect("main.jsp");
	} else {
		session.setAttribute("errorMsg", "Wrong user name or password.");
		response.sendRedirect("index.jsp");
	}
%>
