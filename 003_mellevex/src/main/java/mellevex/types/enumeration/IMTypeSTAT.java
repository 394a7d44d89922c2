/*
 * Status type built on IMTypest that shows a numeric status as text, as a link to
 * /cases/reportview.jsp for the row's study, or as an HTML select of selectable statuses.
 * displayField decides whether to link from the status, the profession's Rights, a license check
 * and the row's source, and in db-only mode which host to prefix. inputField and inputSTATselect
 * decide what may be picked from IsShortcut, HasReport, session rights and inputSTAT.conf entries.
 * convertNewValue reads qe_STAT back, and filterSQLClauseAND widens a '100' match. On input,
 * unparseable statuses are treated as -80.
 */
package mellevex.types.enumeration;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.jsputil.RedirectToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class IMTypeSTAT extends IMTypest {
	public String displayFieldText(String value, String name, Result oResult, Properties professionProp) {
		return displayText(value);
	}

	public String displayField( String value, String name, Result oResult,
			Properties professionProp, IMSession imSess ){
		// Without a result row or profession properties, the text is returned unencoded.
		if( oResult == null || professionProp == null )
			return displayText(value);
		String newValue = Helper.htmlEncode( displayFieldText(value, name, oResult,
				professionProp) );
		int statusI = -1;
		try{
			// A non-numeric status renders nothing at all, not even its text.
			statusI = Integer.parseInt(value);
		}catch( NumberFormatException ex ){
			return "";//Nothing;
		}
		String rights = null;
		try {
			rights = professionProp.getProperty("Rights");
		}catch(Throwable th){}// no leaks through
		String studyUID = oResult.getValue( "SYUI" );
		if( rights == null )
			rights = "";
		boolean hasLicense = TabBean.hasLicense(512);
		// Edit permission needs an R or T in Rights plus license 512.
		boolean hasEditPermissions = (rights.indexOf("R") != -1 || rights.indexOf("T") != -1) && hasLicense;
		// do not show the reports link for a negative status unless the user has edit rights:
		if( statusI < 0
				&& ( !hasEditPermissions || statusI < -5 || statusI == 0 ) )
		{
			// A negative status links only for -1 to -5 with edit permission: -3 links, -6 never
			// does. Statuses of 0 and above go on to the source check.
			return newValue;
		}
		// Only rows whose record source is "LOCAL" get a link.
		if( !"LOCAL".equals(oResult.getRecordSource()) )
			return newValue;
		String hostPrefix = "";
		String extraParams = "";
		try{
			// Outside db-only mode the link is relative and carries no session parameters. An
			// IMException from a redirect lookup leaves hostPrefix empty but keeps extraParams.
			if( RedirectToolbox.isDbOnly() ){
				extraParams = "ParentSession=" + imSess._sid + "&RefererHost="
						+ RedirectToolbox.getThisHostEnc(imSess);
				// The order redirect is used only with a single cluster and a study UID that is an
				// order.
				if( DotcomConfig.selfDevice().hasMultipleClusters()
						|| !StudyToolbox.isOrder(studyUID) )
				{
					hostPrefix = RedirectToolbox.getClosestRedirectForStudy( imSess, studyUID );
				}else{
					hostPrefix = RedirectToolbox.getRedirectForOrder( imSess, studyUID );
				}
				if( hostPrefix == null )
					hostPrefix = "";
			}
		}catch( IMException ex ){ /* not an important exception in this case*/  }
		// Without BackParams, a plain href is built. Its cBack return URL is index.jsp plus Fields
		// minus its first character, with the session parameters nested inside the encoded cBack.
		// For example, Fields "&a=1" gives index.jsp?a=1&ParentSession=....
		String curPageVar = professionProp.getProperty( "BackParams" );
		if( curPageVar == null ){
			curPageVar = professionProp.getProperty( "Fields" );
			if( curPageVar != null ){
				if( extraParams.length() > 0 )
					extraParams = '&' + extraParams;
				extraParams	= "&cBack=" + Helper.URLEncode(imSess.httpx_host
						+ "/cases/index.jsp?" + curPageVar.substring(1) + extraParams );
			}else{
				if( extraParams.length() > 0 )
					extraParams = '?' + extraParams;
				extraParams	= "&cBack=" +Helper.URLEncode(imSess.httpx_host
						+ "/cases/index.jsp" + extraParams);
			}
			return "<A href=\"" + hostPrefix + "/cases/reportview.jsp"
				+ "?cGr=" + Helper.URLEncode(studyUID)
				+ extraParams
				+ "\">"
				+ newValue
				+ "</A>";
		}else{
			// With BackParams, only its presence matters. The link calls redirPage_b, and the
			// study UID is URL-encoded twice.
			if( extraParams.length() > 0 )
				extraParams = '&' + extraParams;
			return "<A href=\"JavaScript: redirPage_b('" + hostPrefix + "/cases/reportview.jsp"
				+ "?cGr=" + Helper.URLEncode(Helper.URLEncode(studyUID))
				+ extraParams
				+ "')\">"
				+ newValue
				+ "</A>";
		}
	}

  String inputSTATselect(IMSession imSess, String fldVal, Properties oProps) {

	int statusI;
	try{
	  // A null or non-numeric value becomes -80 and is shown as "-80".
	  statusI = Integer.parseInt(fldVal);
	}catch(Throwable t){
	  statusI = -80;
	  fldVal = "-80";
	}

	boolean isNoExam = (statusI < 0);

	boolean isAdmin = (imSess.regRights != null && imSess.regRights.contains("A"));

	IMTypest iTyp  = new IMTypest();
	String[] STATs = iTyp.enumValues();
	StringBuffer sb;
	boolean foundSel = false;
	boolean hasReport = "true".equals( oProps.getProperty("HasReport", "false") );

	// highest status value that may be selected
	int maxShortcutStatusH = 20;
	boolean hasRights = isAdmin;
	// With HasReport, admins keep the cap of 20 and other users get no rights. Without it, admins
	// get 100. Other users look up rights_<letter> in both config files for each letter of
	// regRights: any hit grants rights, and numeric hits raise the cap to the largest value, so
	// rights_C=40 gives 40.
	if( !hasReport ){
		if(isAdmin){
			maxShortcutStatusH = 100;
		}else{
			String curVal;
			String[] arr= new String[]{  IMEnvBase.getEnv("CONF") + "/inputSTAT.conf",
										 IMEnvBase.getEnv("CASES_HOME") + "/cfg/inputSTAT.conf"};
			for( int i = 0; imSess.regRights != null && i < imSess.regRights.length(); i++ ){
				curVal = IMEnv.getConfigProperty(arr, "rights_"+imSess.regRights.charAt(i));
				if( curVal != null ){
					hasRights = true;
					try{
						maxShortcutStatusH = Math.max(maxShortcutStatusH, Integer.parseInt(curVal));
					}catch( NumberFormatException ex ){}
				}
			}
		}
	}
	// No rights, or a current status above the cap, gives read-only text: status 30 with cap 20
	// shows text.
	if( !hasRights || maxShortcutStatusH < statusI ){
		return displayFieldText(fldVal, null, null, null);
	}
	sb = new StringBuffer("\n<SELECT id='qe_STAT' name='qe_STAT'>\n");

	// The loop stops at the first value above the cap and, for a negative status, at 0, so later
	// entries are never checked.
	for(int s=0; s<STATs.length; s++){
		int val = 0;
			try{
				val = Integer.parseInt(STATs[s]);
			}catch(Throwable t){
				// An unparseable entry is skipped after an error note is written into the markup.
				sb.append("parseInt error " + fldVal);
				continue;
			}

		if( val > maxShortcutStatusH ){
			break;
		}

        String iVal = STATs[s];

		if( isNoExam && 0 == val ){// a negative status offers no values from 0 on
			break;
		}
		String sel = "";
		if( val == statusI ){
			foundSel = true;
			sel = " SELECTED";
		}

		// Admins get every value up to the cap, minus negative ones when the status is not
		// negative. Other users get the current value and those after it: status 10 with entries
		// 5, 10, 15 offers 10 and 15. A status missing from the list gives an empty select.
		if(isAdmin){
			// negative values are offered only for a negative status
			if( statusI >= 0 && 0 > val ){
				continue;
			}
		}else{
			// other users get only the current value and the ones after it
			if( !foundSel ){
				continue;
			}
		}

		String text = Helper.htmlEncode(iTyp.display(iVal), true);

		sb.append(" <OPTION value='").append(iVal).append('\'').append(sel).append("> ")
			.append(text).append('\n');
	}
	sb.append("</SELECT><script language=javascript>registerInput(\"STAT\", \"selectQE\");</script>\n");
	return sb.toString();
  }

  public String inputField( String fieldName, String fieldValue, Properties oProps,
  					IMBaseFieldManager fMngr,
                    boolean summaryVisibleField,
                    IMSession imSess)
                    throws IOException{
	int statusI;
	try{
	  statusI = Integer.parseInt(fieldValue);
	}catch(Throwable t){
	  statusI = -80;
	  fieldValue = "-80";
	}
	// Shortcut forms always get read-only text.
	boolean isShortcut = "true".equals( oProps.getProperty("IsShortcut", "false") );
	if(isShortcut){
		return displayFieldText(fieldValue, null, null, null);
	}
	boolean hasReport = "true".equals( oProps.getProperty("HasReport", "false") );

	// Once a report exists, statuses above 20 are read-only.
	if( statusI > 20 && hasReport ){
		return displayFieldText(fieldValue, null, null, null);
	}
	// EmptyInit omits the hidden qo_STAT field that holds the old value.
	if( oProps.containsKey( "EmptyInit" ) ){
		return inputSTATselect( imSess, fieldValue, oProps ).toString();
	}

	StringBuffer sb = new StringBuffer( "\n<INPUT type=hidden id='qo_STAT' name='qo_STAT' value='");
	sb.append( Helper.htmlEncode( fieldValue ) ).append( "'>\n" )
		  .append( inputSTATselect( imSess, fieldValue, oProps ) );

	return sb.toString();
  }

  public String convertNewValue( HttpServletRequest req, String fieldName ){
	// "*" maps to null, as does an absent parameter. The parameter name is fixed as qe_STAT.
	String result = req.getParameter( "qe_STAT" );
	return "*".equals(result) ? null : result;
  }

  public String selectField(String colID, String name, String table, IMBaseFieldManager fMngr) throws IOException{
    return "&nbsp;";
  }
  
  /**
   * Builds a filter clause suitable for IMFileSQL.select() sql query.
   * A filter on MAINST='100' also matches MAINST='101'.
   * @param fieldName IMTable field name for the clause
   * @param value value to filter
   * @return the filter string for the table
   */
  public String filterSQLClauseAND( String fieldName, String value ){
		// Widening works by text replacement, so only a clause the superclass writes exactly as
		// (field='100') becomes (field='100' OR field='101').
		String retVal = super.filterSQLClauseAND( fieldName, value );
		return Helper.replace( retVal, "(" + fieldName + "='100')", "(" + fieldName + "='100' OR " + fieldName + "='101')" );
  }
}
