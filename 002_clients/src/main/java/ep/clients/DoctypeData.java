/*
 * Mutable holder for one document type's settings: its name, a behavior string, and editable,
 * default and current values for modality and study date, plus a fixed list of modality choices
 * given at construction. Everything except the name and the modality list starts as null or false
 * and is filled in through setters.
 */
package ep.clients;

public class DoctypeData {
    private String m_name;
    private String m_behavior = null; 
    
    private String m_modalityEditable = null; 
    private String m_modalityDefault = null;
    private String m_modalityCurrent = null;
    
    private String m_studyDateEditable = null;
    private String m_studyDateDefault = null;
    private PropertyDialog.StudyDateFieldsDescriptor m_studyDateFieldsDesc = null;

    /**
     * Plain flag with no link to the separate editable strings; it changes only through
     * setAnyEditable.
     */
    private boolean m_anyEditable = false;
    
    /**
     * Set once from the constructor argument; getModalities hands back this same array reference,
     * not a copy.
     */
    private final String[] m_modalities;

    public DoctypeData(String name, String[] modalityChoices)
    {
        m_name = name;
        m_modalities = modalityChoices;
    }
    
    
    public String getName() {
        return m_name;
    }
    public void setName(String name) {
        this.m_name = name;
    }
    public String getBehavior() {
        return m_behavior;
    }
    public void setBehavior(String behavior) {
        this.m_behavior = behavior;
    }
    public String getModalityEditable() {
        return m_modalityEditable;
    }
    public void setModalityEditable(String modalityEditable) {
        this.m_modalityEditable = modalityEditable;
    }
    public String getModalityDefault() {
        return m_modalityDefault;
    }
    /**
     * Falls back to the default while no current modality has been set, or after it is set back to
     * null; with default "CT" and no current value, this returns "CT".
     */
    public String getModalityCurrent() {
        return (null==m_modalityCurrent) ? m_modalityDefault : m_modalityCurrent;
    }
    public String[] getModalities()
    {
        return m_modalities;
    }    
    public void setModalityDefault(String modalityDefault) {
        this.m_modalityDefault = modalityDefault;
    }
    public void setModalityCurrent(String modalityCurrent) {
        this.m_modalityCurrent = modalityCurrent;
    }    
    public String getStudyDateEditable() {
        return m_studyDateEditable;
    }
    public void setStudyDateEditable(String dateEditable) {
        this.m_studyDateEditable = dateEditable;
    }
    public String getStudyDateDefault() {
        return m_studyDateDefault;
    }
    public void setStudyDateDefault(String dateDefault) {
        this.m_studyDateDefault = dateDefault;
    }

    public PropertyDialog.StudyDateFieldsDescriptor getStudyDateFieldsDescriptor()
    {
        return m_studyDateFieldsDesc;
    }

    public void setStudyDateFieldsDescriptor(PropertyDialog.StudyDateFieldsDescriptor sdfd)
    {
        m_studyDateFieldsDesc = sdfd;
    }
    public boolean isAnyEditable() {
        return m_anyEditable;
    }
    public void setAnyEditable(boolean anyEditable) {
        this.m_anyEditable = anyEditable;
    }

    
}
