<%@ page contentType="text/html; charset=UTF-8" import="java.io.StringWriter, mellevex.dotcom.DotcomConfig, mellevex.imsession.IMSession, mellevex.util.Helper" %><%
// this server's dotcom topology; cCollect=yes collects it again (this server's settings and, from their pages, its children's)
IMSession s = new IMSession(request, out, "/dotcom/index.jsp");
String error = null;
if ("yes".equals(s.imRequest.getVal("cCollect")))
	try {
		DotcomConfig.reCollect(out, null);
	} catch (Exception e) {
		error = e.getMessage();
	}
DotcomConfig dotcom = DotcomConfig.getConfig();
StringWriter topology = new StringWriter();
if (dotcom != null)
	dotcom.print(topology);
%><html><head><title>Dotcom topology</title></head><body>
<h2>Dotcom topology</h2>
<% if (error != null) { %><p><b><%= Helper.htmlEncode(error) %></b></p><% } %>
<pre><%= dotcom == null ? "No topology: see $CONF/serverid.cfg and $CONF/dotcom.rec" : Helper.htmlEncode(topology.toString()) %></pre>
<form method=post action="/dotcom/index.jsp"><input type=hidden name=cCollect value=yes><input type=submit value="Collect again"></form>
</body></html>
