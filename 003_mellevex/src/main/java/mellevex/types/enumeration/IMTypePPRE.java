/*
 * Enumeration type with codes "1" to "4", shown as no, possibly, yes and unknown. Code "4" is the
 * default for null, empty or unrecognised values. inputField renders a select named qe_PPRE and,
 * unless EmptyInit is set, a hidden qo_ field holding the current value. convertInputField
 * compares the submitted values with that hidden field and returns null when nothing changed.
 * convertSQL turns an empty stored value into the default. createModFileTag formats a one-line
 * option string from a tag name and value.
 */
package mellevex.types.enumeration;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class IMTypePPRE extends IMTypeEnum {

  /**
   * "4" comes first, so the default option heads the select list.
   */
  private static final String[] m_VALID_VALUES = { "4","1", "2", "3"};
  private static Properties m_DISPLAY_NAMES = new Properties();
  private static final String m_DEFAULT_VALUE = "4";

  static {

    m_DISPLAY_NAMES.setProperty("1",        "no");
    m_DISPLAY_NAMES.setProperty("2",        "possibly");
    m_DISPLAY_NAMES.setProperty("3",        "yes");
    m_DISPLAY_NAMES.setProperty("4",        "unknown");
   }
   
  /**
   * The value is trimmed before lookup, so " 2 " shows "possibly". "9" and null both show
   * "unknown".
   */
  public String displayText(String aValue) {

    String result;
      
       // introduce a default value:
      if (null == aValue || 0 == aValue.length()) {
        
          result = m_DISPLAY_NAMES.getProperty(m_DEFAULT_VALUE);
      
      } else {
	  result = m_DISPLAY_NAMES.getProperty(
          aValue.trim(),
          m_DISPLAY_NAMES.getProperty(m_DEFAULT_VALUE));
      }
    return result;
  } // displayText


  protected String createModFileTag(String tagName, String modality, String fldValue) {
    // Missing tag or value gives "". Tag T with value 3 gives -t "(T)" -r US -v "3" and a newline.
    if (tagName == null || fldValue == null) return "";
    return "-t \"("+tagName+")\" -r US -v \"" + fldValue + "\"\n";
  }

  public String[] enumValues() {
    return m_VALID_VALUES;
  }
   
  
  private String inputSelect(String fieldValue) {

    if (fieldValue == null) {
      fieldValue = "";
    }
    StringBuffer sb = new StringBuffer(256);
    sb.append("\n<SELECT name=\"qe_PPRE\">\n");
    
     // Unlike displayText, this lookup does not trim, so " 2" is not a key and "4" is preselected.
     String realValue =m_DISPLAY_NAMES.getProperty(fieldValue) == null ?m_DEFAULT_VALUE:fieldValue;
    

    // The raw and resolved values are echoed into HTML comments, both HTML-encoded.
    sb.append("<!-- value: [" + Helper.htmlEncode( fieldValue ) + "]; realValue: [" + Helper.htmlEncode( realValue ) + "]; -->\n");

    for (int i=0; i<m_VALID_VALUES.length; i++) {

      String iValue = m_VALID_VALUES[i];
      sb.append("<!-- iValue: [" + iValue + "]; -->\n");

      sb.append(" <OPTION value=\"").append(iValue).append("\"");
      if (realValue.equals(iValue)) {
        sb.append(" SELECTED");
      }

      sb.append("> ");
      sb.append(m_DISPLAY_NAMES.getProperty(iValue));
      sb.append("\n");
 
    } // for


    sb.append("</SELECT>\n");

    String result = sb.toString();
    sb = null;
    return result;
  } // inputSelect

   public String inputField( String fieldName, String fieldValue, Properties oProps,
      IMBaseFieldManager fMngr,
      boolean summaryVisibleField,
      IMSession imSess)
      throws IOException {
      // Without the hidden qo_ field, convertInputField has no old value to compare, so any
      // submitted selection is returned.
      if( oProps.containsKey( "EmptyInit" ) ){
		return inputSelect( fieldValue );
      }
    // The hidden field holds the resolved code; a null or unknown value stores "4". The select is
    // always named qe_PPRE, so convertInputField reads it only when fieldName is PPRE.
    String realValue =fieldValue == null || m_DISPLAY_NAMES.getProperty(fieldValue) == null ?m_DEFAULT_VALUE:fieldValue;
    StringBuffer sb = new StringBuffer( "\n<INPUT type=hidden name='qo_" + fieldName + "' value='");
    sb.append( Helper.htmlEncode( realValue ) ).append( "'>\n" )
          .append( inputSelect( fieldValue ) );
    return sb.toString();
  } // inputField

   public String convertInputField( HttpServletRequest req, String fieldName )
      throws IMException {

    String[] values = req.getParameterValues( "qe_" + fieldName );
    values = Helper.sortCaseInSensitive( values );
    if( values == null ) return null;
    int valLen = values.length;
    // No values, or a lone "*" (reset to default), means no new value.
    if( valLen == 0 ||
        (valLen == 1 && "*".equals(values[0])) ){//'Reset to default' or no list at all
        return null;
    }

    StringBuffer result=new StringBuffer();
    for(int i=0;i< values.length;i++ ){
      // "*" entries are dropped and each other value gets a leading '\', which deleteCharAt then
      // removes once. For example, ["2","3"] gives 2\3.
      if("*".equals(values[i])) continue;
      result.append('\\').append(values[i]);
    } // for

    result.deleteCharAt(0);
    String s = result.toString();
    result = null;
    String oldVal = req.getParameter( "qo_" + fieldName );
    // A result equal to the hidden old value is reported as unchanged. With qo_PPRE "4" and only
    // "4" selected, null is returned.
    if(oldVal != null && (s == null || s.equals( oldVal )) ){//Not really changed
      return null;
    }
    return s;
  } // convertInputField

   /**
   * Converts an empty sql string to the default value
   *
   * @param oldValue SQL stored string
   * @return a value which is ok to be used by display() but not to build SQL queries
   */
  public String convertSQL( String oldValue ) {
    // Returns "4" for null or "", so display code always gets a code.
    if( oldValue == null || "".equals(oldValue) ) return m_DEFAULT_VALUE;
    else return oldValue;
  }
}
