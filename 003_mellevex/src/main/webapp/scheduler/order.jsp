<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.IMSession, mellevex.layout.*, mellevex.layout.datasource.*" %><%
	// one order (id, none for a new one) in the schOrder layout, edited: once saved its attachment area shows
	IMSession ses = new IMSession(request, out, "/scheduler/order.jsp");
	String id = request.getParameter("id");
	DBLayoutDataSource ds = id == null || id.isEmpty() ? DBLayoutFactory.getDefaultDBLDS(ses, "schOrder")
		: new DBLayoutDataSource(ses, "schOrder", null, null, id);
%><html><head><title>Order</title><script src="/js/mellevex.js"></script></head>
<body>
<h2>Order</h2>
<%= LayoutRoot.load("schOrder").getHtml("", OperatingMode.EDITING, ds, null) %>
<p><a href="/scheduler/orders.jsp">Orders</a></p>
</body></html>
