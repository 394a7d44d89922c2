<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.IMSession, mellevex.tables.*, mellevex.imtables.*, mellevex.layout.datasource.DBLayoutFactory, mellevex.util.Helper" %><%
	// the document types: the doctype layout's records under the page's TableParams, each row opening the form
	// (the validators' links: ?cOp=Edit&cDTUI=<id> opens the form, ?cOp=List&qf_<colid>=.. the filtered list)
	if ("Edit".equals(request.getParameter("cOp"))) {
%><jsp:forward page="/imadmin/doctype.jsp"/><%
	}
	String indexPage = "/imadmin/doctypes.jsp";
	IMSession ses = new IMSession(request, out, indexPage);
	TableParams tp = new TableParams(ses.imRequest);
	tp.setDefaults(indexPage, ses);
	TableDescriptor td = new TableDescriptor(indexPage, true, false, true, false);
	IMBaseFieldManager fm = IMBaseFieldManager.createFieldManager(ses, indexPage, null);
	td.setFieldManager(fm);
	td.setTableParams(tp);
	DBLDSWrapperNatSqlResult result = new DBLDSWrapperNatSqlResult(td, DBLayoutFactory.getDefaultDBLDS(ses, "doctype"),
		DBLDSWrapperNatSqlResult.SELECT_FIELDS, true, true);
	String[] fields = td.getFields();
	int total = result.getNumOfRecords(), size = tp.getPageSize();
	String back = TableParams.getBackParams(ses);
%><html><head><title>Document types</title><script src="/js/mellevex.js"></script></head>
<body>
<h2>Document types</h2>
<form name=view action="<%= indexPage %>">
<% tp.printPageFormParams(ses); tp.printPageSizeAsForm(out); %>
</form>
<table border=1 cellspacing=0 cellpadding=3>
<%@ include file="/WEB-INF/sortheads.jspf" %>
<% while (result.next()) { %>
<tr><% for (String f : fields) { %><td><a href="<%= indexPage %>?cOp=Edit&cDTUI=<%= Helper.URLEncode(result.getValue("DTUI")) %><%= back %>"><%= fm.display(result.getValue(f), f, result, null, ses) %></a></td><% } %></tr>
<% } result.close(); %>
</table>
<p><%= total %> document types. Page
<% for (int p = 1; size > 0 && (p - 1) * size < total; p++) { %><%= p == tp.getPage() ? "<b>" + p + "</b>" : "<a href=\"" + tp.getPageLink(td, p) + "\">" + p + "</a>" %>
<% } %>
<a href="<%= indexPage %>?cOp=Edit<%= back %>">New document type</a></p>
</body></html>
