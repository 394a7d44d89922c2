package mellevex.layout.validator;

import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutRoot;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.RecordPointer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks the data of a layout before it is saved: the mandatory fields the layout shows,
 * then the rules of the subclass (validate), giving errors (no save), warnings (save once
 * confirmed, cIgnoreWarns=true) and access errors.
 * A form sent for a refresh tells what changed: refreshType (fieldChange, rec..., button),
 * refreshingField ("table:rowid1,rowid2:colid", for a button the macro instance),
 * refreshingRecord ("table:rowid1,rowid2", any number) and refreshingParent (a record).
 */
public abstract class Validator {

  protected MessageList m_errors;
  protected MessageList m_warnings;
  protected MessageList m_access;
  protected LayoutDataSource m_dataSource;
  protected LayoutRoot m_layoutRoot;
  /** mandatory field -> true if its emptiness is an error, false if a warning */
  private Map<FieldPointer, Boolean> m_mandatory;

  public void init(LayoutDataSource src, LayoutRoot lr) {
    m_dataSource = src;
    m_layoutRoot = lr;
    m_errors = new MessageList();
    m_warnings = new MessageList();
    m_access = new MessageList();
    m_mandatory = new HashMap<FieldPointer, Boolean>();
  }

  /** Sets the mandatory fields. */
  protected void preValidate() {
  }

  /** Checks the rules of the layout's data. */
  public abstract void validate();

  /** Shows the errors; true if there were some to show. */
  protected abstract boolean doErrors(IMSession ses, LayoutDataSource src, MessageList errors, String editingURL);

  /** Shows the warnings with a way to continue (continueURL) or to edit (editingURL). */
  protected abstract void doWarnings(IMSession ses, LayoutDataSource src, MessageList warnings,
                                     String editingURL, String continueURL);

  /**
   * Validates the data and shows what stops the saving (null URLs: this page).
   * @return true if the data may be saved
   */
  public boolean check(String editingURL, String continueURL) {
    preValidate();
    m_layoutRoot.checkMandatory(this);
    validate();
    IMSession ses = getSession();
    if (m_errors.size() > 0 || m_access.size() > 0) {
      doErrors(ses, m_dataSource, m_errors, editingURL);
      return false;
    }
    if (!isSaving()) {
      doWarnings(ses, m_dataSource, m_warnings, editingURL, continueURL);
      return false;
    }
    return true;
  }

  /** true if the data is to be saved: no errors, and no warnings or they are confirmed (cIgnoreWarns) */
  protected boolean isSaving() {
    return m_errors.size() == 0 && m_access.size() == 0
      && (m_warnings.size() == 0 || "true".equals(getSession().imRequest.getVal("cIgnoreWarns")));
  }

  /** An error the form's values show before the check, e.g. text in a number field. */
  public void addError(String msg) {
    m_errors.add(msg);
  }

  protected void setMandatory(FieldPointer fp, boolean isError) {
    m_mandatory.put(fp, isError);
  }

  /** Adds an error or warning if the field is mandatory and empty; called by the parts of the layout showing it. */
  public void checkMandatory(FieldPointer fp) {
    Boolean isError = m_mandatory.get(fp);
    String value = m_dataSource.getValue(fp);
    if (isError == null || (value != null && value.trim().length() > 0))
      return;
    String label = IMBaseFieldManager.staticGetUiName(fp.m_sfieldID);
    if (isError)
      m_errors.add("The field \"" + label + "\" must not be empty.");
    else
      m_warnings.add("The field \"" + label + "\" should not be empty.");
  }

  public LayoutDataSource getDataSource() {
    return m_dataSource;
  }

  public IMSession getSession() {
    return m_dataSource.getSession();
  }

  /** the kind of refresh the form was sent for, "" if none */
  protected String getRefreshType() {
    return getSession().imRequest.getVal("refreshType", "");
  }

  /** the field whose change refreshes the form, null if none */
  protected FieldInstancePointer getRefreshField() {
    String[] parts = getParam("refreshingField", 3);
    return parts == null ? null : new FieldInstancePointer(parts[0], Arrays.asList(parts[1].split(",", -1)), parts[2]);
  }

  /** the records added or removed by the refresh (RecordPointer) */
  protected List<RecordPointer> getRefreshRecords() {
    List<RecordPointer> records = new ArrayList<RecordPointer>();
    String[] values = getSession().imRequest.getVals("refreshingRecord");
    for (int i = 0; values != null && i < values.length; i++)
      records.add(toRecord(values[i].split(":", 2)));
    return records;
  }

  /** the record the refreshed records belong to, null if none */
  protected RecordPointer getRefreshParent() {
    String[] parts = getParam("refreshingParent", 2);
    return parts == null ? null : toRecord(parts);
  }

  private String[] getParam(String name, int parts) {
    String value = getSession().imRequest.getVal(name);
    return value == null ? null : value.split(":", parts);
  }

  private static RecordPointer toRecord(String[] parts) {
    return new RecordPointer(parts[0], Arrays.asList(parts[1].split(",", -1)));
  }
}
