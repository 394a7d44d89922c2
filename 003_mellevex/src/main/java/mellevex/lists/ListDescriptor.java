package mellevex.lists;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnvBase;
import mellevex.util.IMMultiValProperties;

/**
 * One saved list (a filter over a table) of an owner, and the state a page shows it in.
 *
 * Type 0 is the user's study list; owner is a regID or "#"+group.
 * The list file is &lt;USERS_DATA&gt;/&lt;owner&gt;/filters/&lt;name&gt;.rec for type 0 and
 * &lt;USERS_DATA&gt;/&lt;owner&gt;/filters_&lt;type&gt;/&lt;name&gt;.rec for the other types
 * (getFolderName; GenericUserList keeps its files there too). A compound list's file holds
 * the key cCompoundLists, one member list name a line, the members having the same type and owner.
 *
 * A page names its list with the parameter cList_&lt;type&gt;=&lt;owner&gt;/&lt;name&gt; and the
 * state with cListState (saved, custom = changed and not saved, folder, newcompound); a named
 * list without cListState is saved.
 */
public class ListDescriptor
{
    public static final String STATE_NONE = "none";
    public static final String STATE_SAVED = "saved";

    protected int m_type;
    protected String m_owner;
    protected String m_name;
    protected String m_state;

    /** No list. */
    public ListDescriptor()
    {
        m_state = STATE_NONE;
    }

    /** The saved list name of owner regID. */
    public ListDescriptor(int type, String regID, String name)
    {
        this(type, regID, name, STATE_SAVED);
    }

    public ListDescriptor(int type, String regID, String name, String state)
    {
        m_type = type;
        m_owner = regID;
        m_name = name;
        m_state = state;
    }

    /**
     * The type of the list the request names, else of the page: 0 for the study lists
     * (no page, /cases/index.jsp, /iface/worklist.jsp), -1 (no list type) for the others.
     */
    public static int getListTypeFrom(IMRequest request, String indexPage)
    {
        ListDescriptor ld = (request == null) ? new ListDescriptor() : request.getListDescriptor();
        if (!STATE_NONE.equals(ld.m_state))
            return ld.m_type;
        if (indexPage == null || indexPage.length() == 0
                || "/cases/index.jsp".equals(indexPage) || "/iface/worklist.jsp".equals(indexPage))
            return 0;
        return -1;
    }

    /** The folder of the lists of that type and owner. */
    static String getFolderName(int type, String owner)
    {
        return IMEnvBase.getEnv("USERS_DATA") + '/' + owner + "/filters" + (type == 0 ? "" : "_" + type);
    }

    public boolean isStateSaved()
    {
        return STATE_SAVED.equals(m_state);
    }

    public boolean isStateCustom()
    {
        return "custom".equals(m_state);
    }

    public boolean isStateFolder()
    {
        return "folder".equals(m_state);
    }

    public boolean isStateNewCompound()
    {
        return "newcompound".equals(m_state);
    }

    /** A saved list whose file names member lists. */
    public boolean isStateCompound()
    {
        return isStateSaved() && readMembers() != null;
    }

    public int getListType()
    {
        return m_type;
    }

    public String getListOwner()
    {
        return m_owner;
    }

    public String getListName()
    {
        return m_name;
    }

    /** The list file, null if no list is named. */
    public String getFileName()
    {
        return (m_name == null) ? null : getFolderName(m_type, m_owner) + '/' + m_name + ".rec";
    }

    /** The member lists of a compound list, empty for other lists. */
    public List<ListDescriptor> getCompLists()
    {
        List<ListDescriptor> lists = new ArrayList<ListDescriptor>();
        String[] members = readMembers();
        if (members != null) {
            for (String member : members)
                lists.add(new ListDescriptor(m_type, m_owner, member));
        }
        return lists;
    }

    protected String[] readMembers()
    {
        String fn = getFileName();
        if (fn == null || !new File(fn).exists())
            return null;
        IMMultiValProperties props = new IMMultiValProperties();
        props.recRead(fn);
        return props.getPropertyArray("cCompoundLists");
    }

    @Override
    public String toString()
    {
        return m_owner + "/" + m_name + " (type " + m_type + ", " + m_state + ")";
    }
}
