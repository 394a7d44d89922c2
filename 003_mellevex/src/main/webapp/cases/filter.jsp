<%@ page contentType="text/html; charset=UTF-8" import="java.util.Properties, mellevex.imsession.IMSession, mellevex.imtables.IMBaseFieldManager, mellevex.tables.TableParams, mellevex.util.Helper" %><%
// The filters of a list view (TableProperties' "Filter" page): one filter form per shown column;
// the posted forms become the view's filters, and the list page shows it
IMSession s = new IMSession(request, out, "/cases/filter.jsp");
String indexPage = request.getParameter("cIndexPage");
TableParams tp = new TableParams(s.imRequest);
tp.setDefaults(indexPage, s);
IMBaseFieldManager fm = IMBaseFieldManager.createFieldManager(s, indexPage, request.getParameter("cMainTable"));
if ("POST".equals(request.getMethod())) {
	// every shown column gets its filter, an empty one too (so that the page's default filters stay off)
	Properties filters = new Properties();
	filters.putAll(tp.getFilters());
	for (String colid : tp.getFields())
		filters.setProperty(colid, fm.processFilter(colid, request.getParameterMap()));
	tp.setFilters(filters);
	response.sendRedirect(indexPage + "?" + tp.getPassParams().substring(1));
	return;
}
%><!DOCTYPE html>
<html><head><title>Filter</title><script src="/js/mellevex.js"></script>
<style>.FilterCB .negated, .negatedFilterCB .normal { display: none }</style></head><body>
<h2>Filter</h2>
<form method=post action="/cases/filter.jsp">
<% tp.printPageFormParams(s);
tp.printPageSizeAsForm(out);
for (String p : new String[] {"cIndexPage", "cMainTable"}) if (request.getParameter(p) != null) { %><input type=hidden name=<%= p %> value="<%= Helper.htmlEncode(request.getParameter(p)) %>">
<% } %>
<table border=1 cellspacing=0 cellpadding=3>
<% for (String colid : tp.getFields()) {
	String f = tp.getFilters().getProperty(colid, ""); // an empty filter is none %><%= fm.inputFilter(s, colid, f.isEmpty() ? null : f, new Properties()) %><% } %>
</table>
<p><input type=submit value=Filter></p>
</form>
</body></html>
