package mellevex.actions;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.lists.GenericUserList;
import mellevex.lists.ListDescriptor;
import mellevex.util.Helper;
import mellevex.util.IMMultiValProperties;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/**
 * An action taken on the studies that enter a user list of a user. It is switched on for
 * the list by the list file's key cActions. Its state file &lt;list&gt;.&lt;FID&gt;.state
 * beside the list file holds the studies it has taken, one study UID a line; the studies
 * that enter the list later are appended to its queue USERS_DATA/&lt;user&gt;/actions/&lt;FID&gt;.add
 * for the one that carries the action out.
 */
public class DcAction {
    protected String m_name;
    protected String m_fid;
    protected String m_reqRights;
    protected String m_user;
    protected String m_list;

    public DcAction(String name, String fid, String reqRights) {
        m_name = name;
        m_fid = fid;
        m_reqRights = reqRights;
    }

    public String getName() {
        return m_name;
    }

    /** The field (column) showing the action on the lists page. */
    public String getFID() {
        return m_fid;
    }

    /** The right a user needs to use the action. */
    public String getReqRights() {
        return m_reqRights;
    }

    public void setList(String user, String list) {
        m_user = user;
        m_list = list;
    }

    /**
     * setList must be called first. The action is on only when the list's cActions names it; no
     * cActions key means off.
     */
    public boolean isEnable() {
        IMMultiValProperties props = new IMMultiValProperties();
        props.recRead(new ListDescriptor(0, m_user, m_list).getFileName());
        String[] actions = props.getPropertyArray(GenericUserList.ACTIONS_KEY);
        return actions != null && Arrays.asList(actions).contains(m_name);
    }

    protected String getStateFileName(String list) {
        // For example, list "ct" with FID "F3" gives <list folder>/ct.F3.state.
        return GenericUserList.getListFolderName(0, m_user) + "/" + list + "." + m_fid + ".state";
    }

    protected String getStateTmpFileName() {
        return getStateFileName(m_list) + ".tmp";
    }

    /** The studies now in the list. */
    protected Set<String> getCurrentStudies(IMSession env) throws IMException {
        WorklistTableParams params = new WorklistTableParams(m_user, m_list, false);
        WorklistResult result = new WorklistResult(env, params);
        // Sorted, and a study UID that occurs twice is kept once.
        Set<String> studies = new TreeSet<String>();
        try {
            while (result.next())
                studies.add(result.getValue("SYUI"));
        } finally {
            result.close();
        }
        return studies;
    }

    protected static Set<String> readStudies(String file) {
        Set<String> studies = new TreeSet<String>();
        String text = Helper.readTextFile(file);
        // A missing or empty file gives an empty set: nothing taken yet. split drops the empty
        // string after the final '\n'.
        if (text != null && text.length() > 0)
            studies.addAll(Arrays.asList(text.split("\n")));
        return studies;
    }

    protected static String lines(Set<String> studies) {
        StringBuilder sb = new StringBuilder();
        for (String s : studies)
            sb.append(s).append('\n');
        return sb.toString();
    }

    /** Writes the studies now in the list to the temporary state file, so that the action skips them. */
    public void generateCurrentStateTmpFile(IMSession env) throws IMException {
        Helper.writeTextFile(getStateTmpFileName(), lines(getCurrentStudies(env)));
    }

    /**
     * Queues the studies of the list the action has not taken yet, nor is to skip (the temporary
     * state), and adds them to its state.
     */
    public void generateAddList(IMSession env) throws IMException {
        Set<String> state = readStudies(getStateFileName(m_list));
        Set<String> added = getCurrentStudies(env);
        added.removeAll(state);
        // Studies that were in the list when the temporary state was written are never queued.
        added.removeAll(readStudies(getStateTmpFileName()));
        // Nothing new leaves both the queue and the state file untouched.
        if (added.isEmpty())
            return;
        File queue = new File(IMEnvBase.getEnv("USERS_DATA") + "/" + m_user + "/actions/" + m_fid + ".add");
        // The actions folder may not exist before the first queue.
        queue.getParentFile().mkdirs();
        Helper.appendTextFile(queue.getPath(), lines(added));
        // The state is written only after the studies reach the queue.
        state.addAll(added);
        Helper.writeTextFile(getStateFileName(m_list), lines(state));
    }

    /** The temporary state file becomes the state. */
    public void renameStateTmpFile(IMSession env) throws IOException {
        File tmp = new File(getStateTmpFileName());
        // Without a temporary file the state stays as it is.
        if (tmp.exists())
            Helper.renameTo(tmp, new File(getStateFileName(m_list)));
    }

    /** Renames the state file with the list; returns its old and new path, null if there is none. */
    public String[] rename(String newName) throws IOException {
        File from = new File(getStateFileName(m_list));
        File to = new File(getStateFileName(newName));
        // m_list takes the new name even when there is no state file, so later names follow the
        // list.
        m_list = newName;
        if (!from.exists())
            return null;
        Helper.renameTo(from, to);
        return new String[] { from.getPath(), to.getPath() };
    }

    /** Deletes the state file with the list; returns its path, null if there was none. */
    public String delete() {
        File f = new File(getStateFileName(m_list));
        // A missing file also makes delete() return false, so the result is null.
        return f.delete() ? f.getPath() : null;
    }
}
