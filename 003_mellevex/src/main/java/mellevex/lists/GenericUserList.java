package mellevex.lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.jsputil.DotcomToolbox;
import mellevex.util.Helper;
import mellevex.util.IMMultiValProperties;

/**
 * A saved list (see ListDescriptor) of an owner: its file, saved from a page's filters,
 * renamed and deleted together with the references of compound lists to it.
 * The file holds the filters (colid=filter), cCompoundLists (member lists) and cActions
 * (the actions switched on for the list).
 */
public class GenericUserList
{
    public static final String COMPOUND_KEY = "cCompoundLists";
    public static final String ACTIONS_KEY = "cActions";

    protected String user;
    protected String list;
    protected int m_type = 0;

    public void setUser(String user)
    {
        this.user = user;
    }

    public void setList(String list)
    {
        this.list = list;
    }

    public int getListType()
    {
        return m_type;
    }

    public static String getListFolderName(int type, String owner)
    {
        return ListDescriptor.getFolderName(type, owner);
    }

    public String getListFileName()
    {
        return new ListDescriptor(m_type, user, list).getFileName();
    }

    public boolean exists()
    {
        return list != null && new File(getListFileName()).exists();
    }

    public boolean isCompound()
    {
        return new ListDescriptor(m_type, user, list).isStateCompound();
    }

    /** The fields the filters are made of: the study worklist's (every list here is a study list, type 0). */
    public IMBaseFieldManager getDefaultFieldManager(IMSession session)
    {
        return IMBaseFieldManager.createFieldManager(session, "/cases/index.jsp", null);
    }

    /**
     * Saves the list as the request gives it: the filters qf_&lt;colid&gt;, the member lists
     * cCompoundLists and the actions cActions.
     */
    public void save(int type, IMRequest request, IMSession session)
    {
        m_type = type;
        IMMultiValProperties props = new IMMultiValProperties();
        for (String name : request.digUpParameterNames()) {
            String val = request.digUpVal(name);
            if (name.startsWith("qf_") && val != null && val.length() > 0)
                props.setProperty(name.substring(3), val);
        }
        for (String key : new String[] { COMPOUND_KEY, ACTIONS_KEY }) {
            String[] vals = request.digUpVals(key);
            if (vals != null && vals.length > 0)
                props.setPropertyArray(key, vals);
        }
        new File(getListFolderName(m_type, user)).mkdirs();
        props.recWrite(getListFileName());
    }

    /**
     * Renames the list and the references of compound lists to it; returns the files changed
     * (the old and new list file, the compound lists).
     */
    public List<String> rename(String newName, IMSession session) throws IOException
    {
        List<String> changed = new ArrayList<String>();
        File from = new File(getListFileName());
        File to = new File(new ListDescriptor(m_type, user, newName).getFileName());
        if (to.exists())
            throw new IOException("a list " + newName + " exists already");
        Helper.renameTo(from, to);
        changed.add(from.getPath());
        changed.add(to.getPath());
        for (ListDescriptor ld : getCompoundListsNaming(m_type, user, list)) {
            IMMultiValProperties props = new IMMultiValProperties();
            props.recRead(ld.getFileName());
            String[] members = props.getPropertyArray(COMPOUND_KEY);
            for (int i = 0; i < members.length; i++)
                if (members[i].equals(list))
                    members[i] = newName;
            props.setPropertyArray(COMPOUND_KEY, members);
            props.recWrite(ld.getFileName());
            changed.add(ld.getFileName());
        }
        list = newName;
        return changed;
    }

    /** Deletes the list file; returns it. */
    public List<String> delete(IMSession session)
    {
        String fn = getListFileName();
        new File(fn).delete();
        return new ArrayList<String>(Arrays.asList(fn));
    }

    /** A list can be deleted unless a compound list of its owner names it. */
    public static boolean isDeletable(int type, String user, String list)
    {
        return getCompoundListsNaming(type, user, list).isEmpty();
    }

    /** The names of the lists of that type and owner, sorted. */
    public static List<String> getListNames(int type, String owner)
    {
        List<String> names = new ArrayList<String>();
        String[] files = new File(getListFolderName(type, owner)).list();
        for (int i = 0; files != null && i < files.length; i++)
            if (files[i].endsWith(".rec"))
                names.add(files[i].substring(0, files[i].length() - 4));
        Collections.sort(names);
        return names;
    }

    /** The compound lists of that type and owner that have list as a member. */
    protected static List<ListDescriptor> getCompoundListsNaming(int type, String user, String list)
    {
        List<ListDescriptor> result = new ArrayList<ListDescriptor>();
        for (String name : getListNames(type, user)) {
            ListDescriptor ld = new ListDescriptor(type, user, name);
            String[] members = ld.readMembers();
            if (members != null && Arrays.asList(members).contains(list))
                result.add(ld);
        }
        return result;
    }

    /** Hands the file (written or deleted) on to the other servers. */
    public static void proliferateFile(String path)
    {
        DotcomToolbox.proliferateFile(path);
    }

    public static void proliferateFiles(Collection<String> paths)
    {
        for (String path : paths)
            proliferateFile(path);
    }
}
