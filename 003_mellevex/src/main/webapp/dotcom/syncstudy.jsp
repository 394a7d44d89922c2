<%@ page contentType="text/plain; charset=UTF-8" import="mellevex.dotcom.StudySynchronizer" %><%
// the rows of the study cStudy that a child server hands on to this one, keeping the database (StudySynchronizer.main)
StudySynchronizer.store(request.getReader());
%>
