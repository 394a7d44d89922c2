<%@ page contentType="text/html; charset=UTF-8" import="mellevex.exception.IMException, mellevex.imsession.IMSession, mellevex.imtables.IMBaseFieldManager, mellevex.layout.*, mellevex.layout.datasource.*, mellevex.layout.validator.DefaultDoctypeValidator, mellevex.util.Helper, java.util.Collections" %><%
	// one document type in the doctype layout, edited: cDTUI (none: a new one) or cEntryName (the entry a validator's
	// box left). cOp=Save sets the changed values (qe_), checks them with DefaultDoctypeValidator and saves them, back
	// to cBack; else the validator's error or warning box shows, whose Edit and Continue lead here with the entry.
	IMSession ses = new IMSession(request, out, "/imadmin/doctype.jsp");
	String id = request.getParameter("cDTUI"), entryName = request.getParameter("cEntryName");
	String back = request.getParameter("cBack") == null ? "/imadmin/doctypes.jsp" : request.getParameter("cBack");
	DBLayoutDataSource ds = entryName != null ? DBLDSEntry.readFile(ses, entryName).getDataSource()
		: new DBLayoutDataSource(ses, "doctype", null, null, id == null || id.isEmpty() ? null : id);
	DBLDSRecord rec = ds.getEntry().getRootRecord();
	LayoutRoot layout = LayoutRoot.load("doctype");
%><html><head><title>Document type</title><script src="/js/mellevex.js"></script></head>
<body>
<h2>Document type</h2>
<% if ("Save".equals(request.getParameter("cOp"))) {
	DefaultDoctypeValidator v = new DefaultDoctypeValidator();
	v.init(ds, layout);
	for (String name : Collections.list(request.getParameterNames())) {
		try {
			String value = name.startsWith("qe_") ? IMBaseFieldManager.DEFAULTFIELDMANAGER.convertInputField(request, name.substring(3)) : null;
			if (value != null)
				rec.setValue(name.substring(3), value);
		} catch (IMException e) {
			v.addError(e.getMessage());
		}
	}
	if (v.check(null, null)) {
		rec.saveToDB(ds);
		out.clearBuffer();
		response.sendRedirect(back);
		return;
	}
} else { %>
<form method=post action="/imadmin/doctype.jsp">
<input type=hidden name=cOp value=Save>
<input type=hidden name=cBack value="<%= Helper.htmlEncode(back) %>">
<% if (entryName != null) { %><input type=hidden name=cEntryName value="<%= Helper.htmlEncode(entryName) %>"><% }
   else if (id != null) { %><input type=hidden name=cDTUI value="<%= Helper.htmlEncode(id) %>"><% } %>
<%= layout.getHtml("", OperatingMode.EDITING, ds, null) %>
<input type=submit value=Save> <a href="<%= Helper.htmlEncode(back) %>">Cancel</a>
</form>
<% } %>
</body></html>
