<%@ page contentType="text/html; charset=UTF-8" import="java.util.Properties, mellevex.imsession.IMSession, mellevex.imtables.*, mellevex.tables.*, mellevex.util.Helper" %><%
// The study worklist: the view the request asks for (defaults of this page, or the saved list cList_0)
IMSession s = new IMSession(request, out, "/cases/index.jsp");
WorklistTableParams tp = new WorklistTableParams(s, s.getProfileUser(), s.hasRight("A"), s.isRegisteredViewer());
tp.setDefaults(WorklistResult.INDEXPAGE, s);
TableDescriptor td = new TableDescriptor(WorklistResult.INDEXPAGE, true, true, true, true);
IMBaseFieldManager fm = IMBaseFieldManager.createFieldManager(s, WorklistResult.INDEXPAGE, null);
td.setFieldManager(fm);
td.setTableParams(tp);
WorklistResult rs = new WorklistResult(s, td, true, true);
String[] fields = tp.getFields();
// what the field types show: the status links back to this view
Properties params = new Properties();
params.setProperty("Rights", s.regRights);
params.setProperty("Fields", tp.getPassParams() + tp.getPassList());
int total = rs.getNumOfRecords(), size = tp.getPageSize();
String list = request.getParameter("cList_0");
%><!DOCTYPE html>
<html><head><title>Worklist</title><script src="/js/mellevex.js"></script></head><body>
<h2>Worklist<%= list == null ? "" : ": " + Helper.htmlEncode(list) %></h2>
<p><a href="<%= tp.getEditFiltersLink(s, td, null) %>">Filter</a>
<% for (String colid : tp.getFilters().stringPropertyNames()) if (tp.getFilters().getProperty(colid).length() > 0) { %> &nbsp; <%= Helper.htmlEncode(fm.getHeaderName(colid)) %>: <%= fm.displayFilter(tp.getFilters().getProperty(colid), colid) %><% } %></p>
<form name=view action="<%= WorklistResult.INDEXPAGE %>">
<% tp.printPageFormParams(s); // a changed view of a saved list is no longer the list: its filters are carried %>
<table border=1 cellspacing=0 cellpadding=3>
<%@ include file="/WEB-INF/sortheads.jspf" %>
<% while (rs.next()) { %><tr><% for (String f : fields) { %><td><%= fm.display(rs.getValue(f), f, rs, params, s) %></td><% } %></tr>
<% } rs.close(); %></table>
<p><%= total %> studies. Page
<% for (int p = 1; size > 0 && (p - 1) * size < total; p++) { %><%= p == tp.getPage() ? "<b>" + p + "</b>" : "<a href=\"" + tp.getPageLink(td, p) + "\">" + p + "</a>" %>
<% } %>
&nbsp; Rows per page <select name=cPageSize><% for (int n : new int[] {2, 5, 10, 20, 50, 100}) { %><option<%= n == size ? " selected" : "" %>><%= n %></option><% } %></select>
<input type=submit value=Show></p>
</form>
<form method=post action="/cases/lists.jsp"><input type=hidden name=cOwner value="<%= Helper.htmlEncode(s.regID) %>">
<% tp.printFiltersAsForm(out); %>Save this view as the list <input name=cName size=12> <input type=submit name=cCmd value="Save"></form>
</body></html>
