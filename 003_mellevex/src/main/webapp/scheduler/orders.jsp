<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.IMSession, mellevex.tables.*, mellevex.imtables.*, mellevex.layout.datasource.DBLayoutFactory, mellevex.util.Helper" %><%
	// the orders: the schOrder layout's records under the page's TableParams, each row opening the order form
	String indexPage = "/scheduler/orders.jsp";
	IMSession ses = new IMSession(request, out, indexPage);
	TableParams tp = new TableParams(ses.imRequest);
	tp.setDefaults(indexPage, ses);
	TableDescriptor td = new TableDescriptor(indexPage, true, false, true, false);
	IMBaseFieldManager fm = IMBaseFieldManager.createFieldManager(ses, indexPage, null);
	td.setFieldManager(fm);
	td.setTableParams(tp);
	DBLDSWrapperNatSqlResult result = new DBLDSWrapperNatSqlResult(td, DBLayoutFactory.getDefaultDBLDS(ses, "schOrder"),
		DBLDSWrapperNatSqlResult.SELECT_FIELDS, true, false);
	String[] fields = td.getFields();
	int total = result.getNumOfRecords(), size = tp.getPageSize();
%><html><head><title>Orders</title><script src="/js/mellevex.js"></script></head>
<body>
<h2>Orders</h2>
<form name=view action="<%= indexPage %>">
<% tp.printPageFormParams(ses); tp.printPageSizeAsForm(out); %>
</form>
<table border=1 cellspacing=0 cellpadding=3>
<%@ include file="/WEB-INF/sortheads.jspf" %>
<% while (result.next()) { %>
<tr><% for (String f : fields) { %><td><a href="/scheduler/order.jsp?id=<%= result.getValue("0ZID") %>"><%= fm.display(result.getValue(f), f, result, null, ses) %></a></td><% } %></tr>
<% } result.close(); %>
</table>
<p><%= total %> orders. Page
<% for (int p = 1; size > 0 && (p - 1) * size < total; p++) { %><%= p == tp.getPage() ? "<b>" + p + "</b>" : "<a href=\"" + tp.getPageLink(td, p) + "\">" + p + "</a>" %>
<% } %>
<a href="/scheduler/order.jsp">New order</a></p>
</body></html>
