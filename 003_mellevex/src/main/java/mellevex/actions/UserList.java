/*
 * Keeps a user's named list (a filter stored as a .rec file) together with the actions attached to
 * it. It locks per user/list pair, backs up the @system .archive filter when it is renamed,
 * deleted or replaced, and builds SQL WHERE fragments from a list and its compound sub-lists.
 * setListUserRights picks from actionsAll the actions the user may run, and setList passes the
 * user and list name to every action, so both should run before the action methods. updateActions
 * holds the list lock while it optionally snapshots and re-saves the list and then applies each
 * enabled action. The filter-clause methods recurse into the sub-lists named in cCompoundLists, OR
 * them together and AND the result with the list's own clause.
 */
package mellevex.actions;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.QueryPart;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.jsputil.DicomSrvToolbox;
import mellevex.lists.GenericUserList;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMMultiValProperties;
import mellevex.util.IMProperties;
import mellevex.util.LocalizedMessage;
import mellevex.util.LockMgr;
import mellevex.util.Syslog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class UserList extends GenericUserList {
    // Special lists
    public static final String PREFETCHFILTERNAME = "prefetch";
    public static final String PREFETCHLITEFILTERNAME = "prefetch-lite";

    protected static final boolean DEBUG = false;

    protected static Syslog m_logger = new Syslog("UserList",
            0, IMEnvBase.getEnv("LOG_FACILITY"));

    /**
     * Locks the user/list combination to prevent other threads modifying it at
     * the same time.
     */
    static LockMgr m_lockManager = new LockMgr();

    /**
     * Acquire the top-level lock on the internal variables of this class when
     * updating filters.
     * 
     * @param user
     *            the user to lock
     * @param listName
     *            The name of the list to lock
     */
    public static void acquireListLock(String user, String listName) {
        // The lock key is the user and list joined by an underscore, e.g. "@system" and ".archive"
        // give "@system_.archive"; releaseListLock must build the identical key to free it.
        String lockID = user + "_" + listName;
        m_lockManager.lock(lockID);
    }

    /**
     * Release the top-level lock on the internal variables of this class when
     * updating filters.
     * 
     * @param user
     *            the user to unlock
     * @param listName
     *            The name of the list to unlock
     */
    public static void releaseListLock(String user, String listName) {
        // Must produce exactly the key used by acquireListLock, or the lock taken there stays
        // held.
        String lockID = user + "_" + listName;
        m_lockManager.release(lockID);
    }

    protected static void DEBUG(String s) {
        if (DEBUG)
            Helper.DEBUG("UserList", s);
    }

    /**
     * The temporary copy sits next to the list file with the suffix .tmprec; updateActions uses it
     * to keep the pre-save list content while save() rewrites the list file.
     */
    public String getListTmpFileName() {
        return getListFolderName(m_type, user) + "/" + list + ".tmprec";
    }

    /**
     * An action is kept when its required-rights string occurs anywhere in userRights (a substring
     * match, not a token match); the filtered array replaces any earlier one.
     */
    public void setListUserRights(String userRights) {
        Vector vec = new Vector();
        for (int i = 0; i < actionsAll.length; i++) {
            if (-1 != userRights.indexOf(actionsAll[i].getReqRights()))
                vec.add(actionsAll[i]);
        }
        actionsDependsOnRigths = (DcAction[]) vec
                .toArray(new DcAction[] {});
    }

    @Override
    public void setList(String list) {
        // The base class records the new name first, then every known action, not only the
        // permitted ones, is pointed at this user and list.
        super.setList(list);
        for (int i = 0; i < actionsAll.length; i++) {
            actionsAll[i].setList(user, list);
        }
    }

    /**
     * Returns null until setListUserRights has run; otherwise the IDs follow the order of the
     * permitted actions.
     */
    public String[] getActionsFIDarray() {
        if (actionsDependsOnRigths == null)
            return null;

        String[] results = new String[actionsDependsOnRigths.length];
        for (int i = 0; i < actionsDependsOnRigths.length; i++) {
            results[i] = actionsDependsOnRigths[i].getFID();
        }
        return (results);
    }

    public String[] getActionsNameArray() {
        if (actionsDependsOnRigths == null)
            return null;

        String[] results = new String[actionsDependsOnRigths.length];
        for (int i = 0; i < actionsDependsOnRigths.length; i++) {
            // The message key is built from the action name, e.g. an action named "Send To" looks
            // up "ACTIONS_SEND_TO".
            results[i] = LocalizedMessage.getSimpleMessage("ACTIONS_"
                    + actionsDependsOnRigths[i].getName().toUpperCase()
                            .replace(" ", "_"));
        }
        return (results);
    }

    /**
     * Collects only permitted actions whose isEnable is true; null means the rights were never
     * set, an empty list means none are enabled.
     */
    public List<String> getEnabledActionsNameList() {
        if (actionsDependsOnRigths == null) {
            Helper.DEBUG("getEnabledActionsNameList", "NULL");
            return null;
        }

        List<String> results = new ArrayList();
        for (int i = 0; i < actionsDependsOnRigths.length; i++) {
            Helper.DEBUG("getEnabledActionsNameList", "Found: "
                    + actionsDependsOnRigths[i].getName());
            if (actionsDependsOnRigths[i].isEnable()) {
                Helper.DEBUG("getEnabledActionsNameList", "Enabled ");
                results.add(actionsDependsOnRigths[i].getName());
            }
        }
        return results;
    }

    /**
     * Yields one token per permitted action, e.g. " on off" for two actions. It checks user and
     * list but not whether setListUserRights has run.
     */
    public String getActionsStates() //put under GUI only macro, here is too much
    {
        if (user == null || list == null)
            return null;

        StringBuffer result = new StringBuffer();
        for (int i = 0; i < actionsDependsOnRigths.length; i++) {
            result.append(actionsDependsOnRigths[i].isEnable() ? " on"
                    : " off");
        }
        return result.toString();
    }

    public void acquireListLock() {
        acquireListLock(user, list);
    }

    public void releaseListLock() {
        releaseListLock(user, list);
    }

    /**
     * Callers must have set user, list and rights beforehand; nothing happens when no permitted
     * action is enabled.
     */
    public void updateActions(IMRequest request, IMSession env) {
        List<String> selectedActions = getEnabledActionsNameList();
        boolean overWriteTmpFile = false;
        // The early return happens before the lock is taken, so no release is needed on this path.
        if (selectedActions == null || selectedActions.size() <= 0)
            return;

        // The lock is taken outside the try so that the finally block only ever releases a lock
        // this call actually holds.
        acquireListLock();

        try {

            //check for overwriting
            for (int i = 0; i < selectedActions.size(); i++) {
                String actionName = selectedActions.get(i);
                String apply = request.getVal("ActionApply" + actionName);
                Helper.DEBUG("lists.jsp - SaveOverWriteActions", "enabled action: "
                        + actionName + " ,apply: " + apply);
                // A missing parameter also differs from "Yes", so a single unchecked or absent
                // enabled action is enough to take the overwrite path.
                if (!"Yes".equals(apply))
                    overWriteTmpFile = true;
            }
            
            if (overWriteTmpFile) {
                File listFile = new File(getListFileName());
                // The copy happens only when a list file exists; without it there is no .tmprec
                // and the rename below is skipped, leaving the freshly saved list in place.
                if (listFile.exists())
                    Helper.copy(listFile, new File(getListTmpFileName()));
                // save() writes the list defined by the request, so the unchecked actions below
                // record their state after this save.
                save(getListType(), request, env);
                //write current states for unchecked actions 
                for (int i = 0; i < actionsDependsOnRigths.length; i++) {
                    if (actionsDependsOnRigths[i].isEnable()) {
                        String theActionName = actionsDependsOnRigths[i]
                                .getName();
                        String apply = request.getVal("ActionApply"
                                + theActionName);
                        if (!"Yes".equals(apply))
                            actionsDependsOnRigths[i]
                                    .generateCurrentStateTmpFile(env);
                    }
                }
                //rename tmp list 
                File listTmpFile = new File(getListTmpFileName());
                // Renaming the copy back replaces the just-saved list file with the content it had
                // before save() ran.
                if (listTmpFile.exists()) //should be
                    Helper.renameTo(listTmpFile, listFile);

            }
            //apply all enabled actions
            for (int i = 0; i < actionsDependsOnRigths.length; i++) {
                Helper.DEBUG("getEnabledActionsNameList", "Found: "
                        + actionsDependsOnRigths[i].getName());
                if (actionsDependsOnRigths[i].isEnable())
                    actionsDependsOnRigths[i].generateAddList(env);
            }

            // State temp files of unchecked actions are renamed only after all add lists exist,
            // matching the generation step above.
            if (overWriteTmpFile) {
                //rename the temporary current state files of unchecked actions
                for (int i = 0; i < actionsDependsOnRigths.length; i++) {
                    if (actionsDependsOnRigths[i].isEnable()) {
                        String theActionName = actionsDependsOnRigths[i]
                                .getName();
                        String apply = request.getVal("ActionApply"
                                + theActionName);
                        if (!"Yes".equals(apply))
                            actionsDependsOnRigths[i]
                                    .renameStateTmpFile(env);
                    }
                }
            }

        } catch (Throwable e) {
            // Any failure, including Errors, is rethrown as one RuntimeException that names the
            // list; the finally block still releases the lock.
            Helper.DEBUG("EXCEPTION in userList.updateActions: ",
                    Helper.throwable2String(e));
            throw new RuntimeException("the actions of the list " + list
                    + " were not all applied: " + e, e);
        }

        finally {
            releaseListLock();
        }

        return;

    }

    /**
     * Rename this list to <code>newName</code>, backing up the system archive
     * filter first, and return the paths of the changed files.
     */
    @Override
    public List<String> rename(String newName, IMSession env)
            throws IOException {
        // With no list set nothing is renamed and an empty path list is returned.
        if (list == null)
            return new ArrayList();

        List<String> updateList = new ArrayList();
        // backup the .archive filter
        if ("@system".equals(user)
                && ".archive".equals(list)) {
            // Backups only happen for the @system user's .archive list and go to
            // USERS_DATA/@system/filters/backup.
            File backupPath = new File(IMEnvBase.getEnv("USERS_DATA")
                    + "/@system/filters/backup");
            // mkdir creates only the backup folder itself, not any missing parent folders.
            if (!backupPath.exists())
                backupPath.mkdir();
            // The current time in milliseconds keeps successive backup names apart.
            File backupFile = new File(backupPath, "backup.archive."
                    +System.currentTimeMillis() + ".deleted.rec");
            // The backup starts with a "#" header line naming the new list name, the session's
            // regID and the date, followed by the serialized filter from getListContent4Backup,
            // which also writes copies of any sub-filters.
            String desc = "# this filter was removed by renaming to " + newName
                    + " by " + env.regID + " at "
                    + DicomSrvToolbox.getCurrentDate() + "\n"
                    + this.getListContent4Backup(backupFile.getAbsolutePath());
            Helper.writeTextFile(backupFile.getAbsolutePath(), desc);
            updateList.add(backupFile.getAbsolutePath());
            
        }

        // Paths reported by the base-class rename follow the backup path in the returned list.
        updateList.addAll(super.rename(newName,env));
        
        
        // Action files are renamed only for list type 0; each action that returns a pair adds both
        // of its paths.
        if(m_type==0){
            for (int i = 0; i < actionsAll.length; i++) {
            String[] renamedFile4Action = actionsAll[i].rename(newName);
            if(renamedFile4Action!=null){
                updateList.add(renamedFile4Action[0]);
                updateList.add(renamedFile4Action[1]);
            }
            
            }
        }
                
        
        return updateList;
    }

    /**
     * get the Filter content specially formated for backup purpose
     * first, ensures there is the right physical files for sub-filters if compound 
     * then the backup format is one line describing the main filter .rec and a proper set of sub-&lt;main filter&gt;.comp&lt;N&gt;.rec files
     */
    public String getListContent4Backup(String filterBackupFilename)
            throws IOException {
        // The trailing ".rec" is dropped so sub-filter copies become e.g. "/b/x.comp0.rec" for the
        // backup name "/b/x.rec".
        if (filterBackupFilename.endsWith(".rec"))
            filterBackupFilename = filterBackupFilename.substring(0,
                    filterBackupFilename.length() - 4);

        IMMultiValProperties props = new IMMultiValProperties();
        // The properties come from the live list file; that file is not modified, since the edited
        // copy is only serialized to memory.
        props.recRead(getListFileName());
        File subfile;
        if (props.containsKey("cCompoundLists")) {
            String[] compositeLists = props
                    .getPropertyArray("cCompoundLists");
            // A single helper list for the same user is reused, re-targeted at each sub-list in
            // turn.
            UserList ul = new UserList();
            ul.setUser(user);
            for (int i = 0; i < compositeLists.length; i++) {
                //read composite list file
                ul.setList(compositeLists[i]);
                //signal filename in backup subfile (composite)
                compositeLists[i] = filterBackupFilename + ".comp" + i + ".rec";
                subfile = new File(compositeLists[i]);

                //write backup for  subfilter
                Helper.copy(new File(ul.getListFileName()), subfile);
                proliferateFile(compositeLists[i]);
            }
            // The rewritten names replace the compound entry in the in-memory properties only.
            props.setPropertyArray("cCompoundLists",
                    compositeLists);

        }

        // The filter is serialized to a string so the caller can put its header line in front
        // before writing the file.
        OutputStream outputStream = new ByteArrayOutputStream();
        props.recSave(outputStream);
        String result = outputStream.toString();
        outputStream.close();

        return result;
    }

    public List<String> delete(IMSession env, boolean backup)
            throws IMGeneralException, IOException {

        if (list == null || user == null)
            return new ArrayList();

        // The arguments after the message name the page and title used to report the error.
        if (!UserList.isDeletable(m_type, user, list)) {
            throw new IMGeneralException(
                    "This list cannot be deleted, because it is "
                            + "referenced by at least one compound list!",
                    "cases/lists.jsp", "Delete error", "/cases/lists.jsp");
        }
        Vector updateList = new Vector();

        // The caller can turn the backup off; backupArchiveList passes false because it writes its
        // own backup record.
        if ("@system".equals(user)
                && ".archive".equals(list)
                && backup) {//backup the .archive filter
            File backupPath = new File(IMEnvBase.getEnv("USERS_DATA")
                    + "/@system/filters/backup");
            if (!backupPath.exists())
                backupPath.mkdir();
            
            File backupFile = new File(backupPath, "backup.archive."
                    + System.currentTimeMillis() + ".deleted.rec");
            String desc = "# this filter was deleted by " + env.regID + " at "
                    + DicomSrvToolbox.getCurrentDate() + "\n"
                    + this.getListContent4Backup(backupFile.getAbsolutePath());
            Helper.writeTextFile(backupFile.getAbsolutePath(), desc);
            updateList.add(backupFile.getAbsolutePath());
            
        }

        // Paths reported by the base-class delete follow any backup path.
        updateList.addAll(super.delete(env));
        
        // Action files are removed only for list type 0, and each deleted action file's path is
        // reported.
        if(m_type==0){
            for (int i = 0; i < actionsAll.length; i++) {
            String deletedFile4Action = actionsAll[i].delete();
            if(deletedFile4Action!=null){
                updateList.add(deletedFile4Action);
            }
            
            }
        }
       
        
        return updateList;
    }

    //extended version for archive backup
    public static void backupArchiveList(IMSession env) throws IMGeneralException, IOException {
        // compile a previous version backup
        UserList oldFilter = new UserList();
        // A fresh list object for @system/.archive is used to inspect the filter currently in
        // place.
        oldFilter.setUser("@system");
        oldFilter.setList(".archive");
        File oldfilterFile = new File(oldFilter.getListFileName());
        File backupPath = new File(IMEnvBase.getEnv("USERS_DATA")
                + "/@system/filters/backup");
        if (!backupPath.exists())
            backupPath.mkdir();

        File backupFile = new File(backupPath, "backup.archive."
                + System.currentTimeMillis() + ".created.rec");

        String desc;
        // The old content is captured into the backup text before the old filter is deleted; the
        // deletion skips its own backup and its changed paths are proliferated.
        if (oldfilterFile.exists()) {
            //replacement message if there is a previous filter
            desc = "# this filter was replaced by "
                    + env.regID
                    + " at "
                    + DicomSrvToolbox.getCurrentDate()
                    + "\n"
                    + oldFilter.getListContent4Backup(backupFile
                            .getAbsolutePath());
            proliferateFiles(oldFilter.delete(env, false));
        } else {
            //default message if there is no previous filter
            desc = "# a new filter was placed by "
                    + env.regID
                    + " at "
                    + DicomSrvToolbox.getCurrentDate()
                    + "\n";
        }
        
        // write backup file to ensure traceability
        Helper.writeTextFile(backupFile.getAbsolutePath(),
                desc);
        // The backup record is written and proliferated in both cases, so even the first placement
        // of a filter leaves a record.
        proliferateFile(backupFile.getAbsolutePath());

    }

    public String getFilterClause() {
        // A list with no file contributes no condition at all.
        if (!exists()) {
            return "";
        }

        String compositeClause = "";
        // Each sub-list's clause is computed recursively and wrapped; e.g. sub-clauses " AND a=1"
        // and " AND b=2" build " OR (a=1) OR (b=2)", which becomes "((a=1) OR (b=2))".
        if (isCompound()) {
            UserList listObj = new UserList();
            listObj.setUser(user);

            IMProperties props = new IMProperties();
            props.recRead(getListFileName());
            String list = props
                    .getProperty("cCompoundLists");
            StringTokenizer st = new StringTokenizer(list, "\n");
            while (st.hasMoreTokens()) {
                listObj.setList(st.nextToken());
                String tmpClause = listObj.getFilterClause();
                if (tmpClause.startsWith(" AND") || compositeClause.startsWith("AND ")) {
                    tmpClause = tmpClause.substring(4).trim();
                }
                if (tmpClause.length() > 0) {
                    compositeClause += " OR (" + tmpClause + ")";
                }
            }

            if (compositeClause.length() > 0) {
                compositeClause = "("
                        + compositeClause
                                .substring(3).trim()
                        + ")";
            }

        }

        // A session built from null arguments serves only to obtain the default field manager.
        IMSession myenv = new IMSession(null, null, "");

        // The list's own conditions come from its file and have a leading AND removed so they can
        // be joined below.
        String clause = IMType.createFilterClause(getListFileName(),
                getDefaultFieldManager(myenv)).trim();
        if (clause.startsWith(" AND") || clause.startsWith("AND ")) {
            clause = clause.substring(4).trim();
        }

        String result;
        // For example, a composite of "((a=1) OR (b=2))" and an own clause of "c=3" give " AND
        // ((a=1) OR (b=2)) AND c=3".
        if (clause.length() > 0 && compositeClause.length() > 0) {
            result = compositeClause + " AND " + clause;
        } else {

            result = compositeClause + clause;
        }
        // A non-empty result always starts with " AND " so callers can append it to an existing
        // WHERE clause.
        if (result.length() > 0) {
            return " AND " + result;
        }
        return "";
    }

    public static String[] getFilterClauseWithTables(String user,
            String fileName) {
        String[] recLoadResult = { "", "" };

        File listFile = new File(fileName);
        // A missing file yields two empty strings, so callers need no null checks.
        if (!listFile.exists())
            return recLoadResult;

        StringBuffer compositeClause = new StringBuffer("");
        StringBuffer tableClause = new StringBuffer("");
        IMProperties props = new IMProperties();
        props.recRead(fileName);
        if (props.containsKey("cCompoundLists")) {
            UserList listObj = new UserList();
            listObj.setUser(user);

            String list = props
                    .getProperty("cCompoundLists");
            StringTokenizer st = new StringTokenizer(list, "\n");
            while (st.hasMoreTokens()) {
                listObj.setList(st.nextToken());
                // The instance overload re-enters this method with the sub-list's own file, so
                // nested compound lists are resolved to any depth.
                String[] result = listObj.getFilterClauseWithTables();
                String tmpClause = result[0];
                if (tmpClause.startsWith(" AND") || tmpClause.startsWith("AND ")) {
                    tmpClause = tmpClause.substring(4).trim();
                }
                if (tmpClause.length() > 0) {
                    compositeClause.append(" OR (" + tmpClause + ")");
                    // Table names are collected only from sub-lists that add a condition, each
                    // prefixed by ";", e.g. ";T1;T2".
                    tableClause.append(";" + result[1]);
                }
            }

            // The leading "OR" is cut with substring(3) and the OR-joined group is wrapped in
            // parentheses, as in the instance getFilterClause.
            if (compositeClause.length() > 0) {
                compositeClause = new StringBuffer(
                        "("
                                + compositeClause
                                        .substring(3)
                                        .trim() + ")");
            }

        }

        String[] result = IMType.createFilterClauseWithTables(fileName);
        String clause = result[0];
        if (clause.startsWith(" AND") || clause.startsWith("AND ")) {
            clause = clause.substring(4).trim();
        }

        if (clause.length() > 0 && compositeClause.length() > 0) {
            compositeClause.append(" AND " + clause);
        } else {

            compositeClause.append(clause);
        }
        // The list's own table names are always appended, but they reach the result only when some
        // clause exists; otherwise both entries stay empty.
        tableClause.append(";" + result[1]);
        if (compositeClause.length() > 0) {
            recLoadResult[0] = " AND " + compositeClause;
            recLoadResult[1] = tableClause.toString();
        }
        return recLoadResult;
    }

    /**
     * Return an SQL clause for filtering the study instance UID. result[0] is
     * the search clause, and result[1] is an ahead of time indication of table
     * names
     * 
     */
    public String[] getFilterClauseWithTables() {
        // Uses this object's user and current list file.
        return getFilterClauseWithTables(user, getListFileName());
    }

    /**
     * Runs a worklist query built for this user and list with one added condition on the study
     * UID, and reports whether it returns at least one row.
     */
    public boolean isMatching(String studyUID) throws IMException {
        WorklistTableParams params = new WorklistTableParams(user, list, false);
        WorklistResult result = new WorklistResult(new IMSession(null), params);
        //build query conditions for given study UID, quotes escaped
        result.addToWhereClause(new QueryPart(" AND STYIUID='"
                + String.valueOf(studyUID).replace("'", "''")
                + "'"));
       
        if (result.next())
            return true;
        else {
            return false;
        }
    }

    // all known actions
    DcAction[] actionsAll = DcActionManager.getActions();
    // actions allowed by the user's rights
    DcAction[] actionsDependsOnRigths;

}
