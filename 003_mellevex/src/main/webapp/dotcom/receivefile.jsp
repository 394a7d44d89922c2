<%@ page contentType="text/plain; charset=UTF-8" import="java.nio.file.*, mellevex.imsession.IMEnvBase" %><%
// a file another server of the topology hands on (DotcomToolbox.proliferateFile): cFile, its path under
// MELLEVEX_ROOT, written with the bytes posted (its folders made), or deleted with cDelete=yes
Path root = Paths.get(IMEnvBase.getEnv("MELLEVEX_ROOT")).toAbsolutePath().normalize();
Path file = root.resolve(request.getParameter("cFile")).normalize();
if (!file.startsWith(root)) {
	response.sendError(HttpServletResponse.SC_FORBIDDEN, "not under MELLEVEX_ROOT");
	return;
}
if ("yes".equals(request.getParameter("cDelete"))) {
	Files.deleteIfExists(file);
} else {
	Files.createDirectories(file.getParent());
	Files.copy(request.getInputStream(), file, StandardCopyOption.REPLACE_EXISTING);
}
%>
