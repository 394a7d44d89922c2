package mellevex.types.enumeration;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterSelect;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

/**
 * A type whose values are taken from a list (enumValues), filtered by choosing from it.
 */
public abstract class IMTypeEnum extends IMType {
	public abstract String[] enumValues();

	public String[] enumValues( IMBaseFieldManager fMngr ){
		return enumValues();
	}

	/** true if the column holds no values besides enumValues() */
	public boolean isStrictEnum(){
		return false;
	}

	public IMFilter getFilter( int mode ){
		return new IMFilterSelect( mode );
	}

	/** A choice of the values, qe_&lt;colid&gt;, with the old value in qo_&lt;colid&gt;. */
	public String inputField( String fieldName, String fieldValue, Properties oProps, IMBaseFieldManager fMngr,
			boolean summaryVisibleField, IMSession imSess ) throws IOException {
		StringBuilder sb = new StringBuilder( "\n<INPUT type=hidden name='qo_" + fieldName + "' value='" + Helper.htmlEncode(fieldValue) + "'>\n" );
		sb.append( "<SELECT name='qe_" + fieldName + "'>\n" );
		for( String v : enumValues(fMngr) ){
			sb.append( " <OPTION value='" ).append( Helper.htmlEncode(v) ).append( '\'' )
				.append( v.equals(fieldValue) ? " SELECTED" : "" ).append( "> " )
				.append( Helper.htmlEncode(displayText(v)) ).append( '\n' );
		}
		return sb.append( "</SELECT>\n" ).toString();
	}
}
