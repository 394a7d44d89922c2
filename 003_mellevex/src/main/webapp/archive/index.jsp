<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.IMSession, mellevex.imtables.*, mellevex.tables.*, mellevex.util.Helper" %><%
// The archive search: the studies of every archive source the RSRC filter chooses (this server, its DICOM
// query/retrieve devices, its peer servers), each row with its source RSRC.
// cWriteFor=yes&cPeer=<id>: instead the answer read by the peer <id> (RemoteLimitedResult)
IMSession s = new IMSession(request, out, "/archive/index.jsp");
TableParams tp = new TableParams(s.imRequest);
tp.setDefaults("/archive/index.jsp", s);
TableDescriptor td = new TableDescriptor("/archive/index.jsp", true, true, true, false);
ArchivesFieldManager fm = (ArchivesFieldManager)IMBaseFieldManager.createFieldManager(s, "/archive/index.jsp", "Archive");
td.setFieldManager(fm);
td.setTableParams(tp);
if ("yes".equals(request.getParameter("cWriteFor"))) {
	new ArchivesResult(td, request.getParameter("cPeer")).writeFor(out);
	return;
}
ArchivesResult rs = new ArchivesResult(fm, tp, null, false);
String[] fields = tp.getFields();
int size = tp.getPageSize(), rows = 0;
%><!DOCTYPE html>
<html><head><title>Archive search</title><script src="/js/mellevex.js"></script></head><body>
<h2>Archive search</h2>
<p><a href="<%= tp.getEditFiltersLink(s, td, null) %>">Filter</a>
<% for (String colid : tp.getFilters().stringPropertyNames()) if (tp.getFilters().getProperty(colid).length() > 0) { %> &nbsp; <%= Helper.htmlEncode(fm.getHeaderName(colid)) %>: <%= fm.displayFilter(tp.getFilters().getProperty(colid), colid) %><% } %></p>
<form name=view action="/archive/index.jsp">
<% tp.printPageFormParams(s); %>
<table border=1 cellspacing=0 cellpadding=3>
<%@ include file="/WEB-INF/sortheads.jspf" %>
<% for (; rs.next(); rows++) { %><tr><% for (String f : fields) { %><td><%= fm.display(rs.getValue(f), f, rs, null, s) %></td><% } %></tr>
<% } rs.close(); %></table>
<p><%= rs.isComplete() ? "All studies found." : "Limited: the sources hold more studies than they answered." %>
Page <%= tp.getPage() %>
<% if (tp.getPage() > 1) { %><a href="<%= tp.getPageLink(td, tp.getPage() - 1) %>">previous</a><% } %>
<% if (size > 0 && rows == size) { %><a href="<%= tp.getPageLink(td, tp.getPage() + 1) %>">next</a><% } %>
&nbsp; Rows per page <select name=cPageSize><% for (int n : new int[] {2, 5, 10, 20, 50, 100}) { %><option<%= n == size ? " selected" : "" %>><%= n %></option><% } %></select>
<input type=submit value=Show></p>
</form>
</body></html>
