package mellevex.types.string;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterPNString;
import mellevex.filters.IMFilterPersonName;
import mellevex.filters.IMFilterStringPart;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

/**
 * A person name (VR PN): family^given^middle^prefix^suffix, filtered by its parts
 * (the &lt;pnfilter&gt; form of IMFilterPNString).
 */
public class IMTypePN extends IMType {
	/** A literal text as part of a quoted SQL regular expression (rlike '...'). */
	public static String rlikeEncode( String s ){
		StringBuilder sb = new StringBuilder();
		for( int i = 0; i < s.length(); i++ ){
			char c = s.charAt( i );
			if( Character.isLetterOrDigit(c) || c == ' ' ) sb.append( c );
			else if( c == '\'' ) sb.append( "\\'" );
			else if( c == '\\' ) sb.append( "\\\\\\\\" );
			else sb.append( "\\\\" ).append( c );
		}
		return sb.toString();
	}

	public IMFilter getFilter( int mode ){
		return new IMFilterPersonName( mode );
	}

	public String filterSQLClauseAND( String fieldName, String value ){
		if( value == null || value.length() == 0 ) return "";
		return parse( new IMFilterPNString(), value ).getSQLClause( fieldName, false );
	}

	/** A &lt;pnfilter&gt; as the name parts searched for, e.g. "Do*, J*" (HTML). */
	public String displayFilter( String filter ){
		if( !IMFilterPNString.isFilterPNStyle(filter) ) return super.displayFilter( filter );
		IMFilterPNString fs = parse( new IMFilterPNString(), filter );
		StringBuilder name = new StringBuilder();
		for( int i = 0; i < 5; i++ ){
			for( IMFilterStringPart part : fs.getFilterStringParts(i) ){
				if( fs.isRestrictive(i) ) name.append( part.getContent(false, true) ).append( ' ' );
			}
			name.append( '^' );
		}
		return Helper.htmlEncode( (fs.isNegated() ? LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTER_SEARCHNEGATED") + " " : "")
			+ displayText(name.toString()) );
	}

	/** "Family, prefix given middle suffix" */
	public String displayText( String value ){
		if( value == null ) return "";
		String[] p = value.split( "\\^", -1 );
		StringBuilder rest = new StringBuilder();
		for( int i : new int[]{ 3, 1, 2, 4 } ){
			if( i < p.length && p[i].trim().length() > 0 ) rest.append( ' ' ).append( p[i].trim() );
		}
		return rest.length() == 0 ? p[0].trim() : p[0].trim() + "," + rest;
	}
}
