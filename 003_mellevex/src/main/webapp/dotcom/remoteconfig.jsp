<%@ page contentType="text/plain; charset=UTF-8" import="mellevex.dotcom.DotcomConfig" %><%
// this server's part of the dotcom topology, collected for the hub at cHub (read by DotcomDevice.collect)
DotcomConfig.reCollect(out, request.getParameter("cHub"));
%>
