<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
    import="java.io.*, java.util.*, mellevex.actions.*, mellevex.lists.*, mellevex.imsession.*,
            mellevex.imtables.*, mellevex.tables.*, mellevex.util.Helper" %><%!
    // an admin may change all lists shown, others their own and their profile's
    static boolean mayUse(IMSession s, String owner) {
        return s.hasRight("A") || owner.equals(s.regID) || owner.equals(s.getProfileUser());
    }
    // a list's name: not empty, no folder
    static String listName(String name) throws IOException {
        if (name == null || name.trim().length() == 0 || name.indexOf('/') >= 0)
            throw new IOException("not a list name: " + name);
        return name.trim();
    }
    static UserList userList(IMSession s, String owner, String name) {
        UserList ul = new UserList();
        ul.setUser(owner);
        ul.setList(name);
        ul.setListUserRights(s.regRights);
        return ul;
    }
%><%
    // the user lists: rename, delete, and the list actions switched on and applied; Save: a new list (the worklist's view)
    IMSession imSession = new IMSession(request, out, "/cases/lists.jsp");
    String message = "";
    String cmd = request.getParameter("cCmd");
    String owner = request.getParameter("cOwner");
    if (cmd != null && owner != null && mayUse(imSession, owner)) {
        UserList ul = userList(imSession, owner, request.getParameter("cName"));
        try {
            if ("Rename".equals(cmd)) {
                String newName = listName(request.getParameter("cNewName"));
                if ("@system".equals(owner) && ".archive".equals(newName))
                    UserList.backupArchiveList(imSession);
                GenericUserList.proliferateFiles(ul.rename(newName, imSession));
            } else if ("Delete".equals(cmd)) {
                GenericUserList.proliferateFiles(ul.delete(imSession, true));
            } else if ("Save actions".equals(cmd) || "Save".equals(cmd)) {
                ul.setList(listName(request.getParameter("cName")));
                ul.save(ul.getListType(), imSession.imRequest, imSession);
                ul.updateActions(imSession.imRequest, imSession);
                GenericUserList.proliferateFile(ul.getListFileName());
            }
        } catch (Exception e) {
            message = e.getMessage();
        }
    }

    TableDescriptor td = new TableDescriptor("/cases/lists.jsp", false, false, false, false);
    // a command's form carries the filters of its list, not those of this page
    TableParams params = (cmd == null) ? new TableParams(imSession.imRequest) : new TableParams();
    params.setDefaults(td.getIndexPage(), imSession);
    td.setTableParams(params);
    IMBaseFieldManager fm = IMBaseFieldManager.createFieldManager(imSession, td.getIndexPage(), "UsersLists");
    td.setFieldManager(fm);
    String[] fields = td.getFields();
    final String[] sorts = params.getSort();

    // one row per list of the owners (folders of USERS_DATA) the filters (e.g. LUSR) let through
    List<Properties> rows = new ArrayList<Properties>();
    File[] owners = new File(IMEnvBase.getEnv("USERS_DATA")).listFiles();
    for (int i = 0; owners != null && i < owners.length; i++) {
        if (!mayUse(imSession, owners[i].getName()))
            continue;
        for (String name : GenericUserList.getListNames(0, owners[i].getName())) {
            Properties row = new Properties();
            row.setProperty("LUSR", owners[i].getName());
            row.setProperty("LLST", name);
            row.setProperty("LITM", String.valueOf(new WorklistResult(imSession,
                    new WorklistTableParams(owners[i].getName(), name, false)).getNumOfRecords()));
            boolean shown = true;
            for (String colID : params.getFilters().stringPropertyNames())
                shown &= fm.isMatching(colID, params.getFilters().getProperty(colID), row.getProperty(colID), false);
            if (shown)
                rows.add(row);
        }
    }
    Collections.sort(rows, new Comparator<Properties>() {
        public int compare(Properties a, Properties b) {
            for (String s : sorts) {
                int c = a.getProperty(s.substring(2), "").compareTo(b.getProperty(s.substring(2), ""));
                if (c != 0)
                    return s.startsWith("d_") ? -c : c;
            }
            return 0;
        }
    });
%><!DOCTYPE html>
<html><head><title>User lists</title></head>
<body>
<h1>User lists</h1>
<% if (message.length() > 0) { %><p><b><%= Helper.htmlEncode(message) %></b></p><% } %>
<table border=1 cellspacing=0 cellpadding=3>
<tr><% for (String f : fields) { %><th><%= Helper.htmlEncode(fm.getHeaderName(f)) %></th><% } %><th></th></tr>
<%
    for (int r = 0; r < rows.size(); r++) {
        Properties row = rows.get(r);
        String o = row.getProperty("LUSR"), n = row.getProperty("LLST");
        UserList ul = userList(imSession, o, n);
        List<String> fids = Arrays.asList(ul.getActionsFIDarray());
        String[] names = ul.getActionsNameArray();
        String[] states = ul.getActionsStates().trim().split(" ");
        String form = "f" + r;
%><tr><%
        for (String f : fields) {
            int a = fids.indexOf(f);
            if ("LLST".equals(f)) {
%><td><a href="/cases/index.jsp?cList_0=<%= Helper.URLEncode(o + "/" + n) %>"><%= fm.display(n, f, null, null, imSession) %></a></td><%
            } else if (a >= 0) {
                String action = "";
                for (DcAction act : DcActionManager.getActions())
                    if (act.getFID().equals(f))
                        action = act.getName();
%><td><label title="<%= Helper.htmlEncode(names[a]) %>"><input type=checkbox form=<%= form %> name=cActions value="<%= action %>"<%= "on".equals(states[a]) ? " checked" : "" %>>on</label>
 <label><input type=checkbox form=<%= form %> name="ActionApply<%= action %>" value=Yes>apply to listed studies</label></td><%
            } else {
%><td><%= fm.display(row.getProperty(f), f, null, null, imSession) %></td><%
            }
        }
%><td><form id=<%= form %> method=post action="/cases/lists.jsp">
<input type=hidden name=cOwner value="<%= Helper.htmlEncode(o) %>"><input type=hidden name=cName value="<%= Helper.htmlEncode(n) %>">
<%      // the whole list goes with the actions: updateActions saves it from the request
        new WorklistTableParams(o, n, false).printFiltersAsForm(out);
        for (ListDescriptor member : new ListDescriptor(0, o, n).getCompLists()) {
%><input type=hidden name=cCompoundLists value="<%= Helper.htmlEncode(member.getListName()) %>">
<%      } %><input type=submit name=cCmd value="Save actions">
<input name=cNewName size=12> <input type=submit name=cCmd value="Rename">
<input type=submit name=cCmd value="Delete"></form></td></tr>
<%  } %>
</table>
</body></html>
