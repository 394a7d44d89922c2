/*
 * Strict enumeration type whose display values map through BRDS_DB to two-character database
 * codes; "-_" marks an empty or unknown entry. cummulate packs a collection of display values into
 * one backslash-terminated code string. displayFieldText splits such a string back into a
 * semicolon list. filterSQLClauseAND rewrites each part of a user filter into codes before the
 * superclass builds the clause. Loading the class also adds its name to STRING_ARRAY_TYPES.
 */
package mellevex.types.enumeration;

import mellevex.exception.IMException;
import mellevex.filters.IMFilterString;
import mellevex.filters.IMFilterStringPart;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

public class IMTypeBRDS extends IMTypeEnum {
    /**
     * "empty" has no BRDS_DB entry, so wherever it is looked up it becomes NOVALUE.
     */
    static String[] valueRange = {"empty","0", "1", "2", "3", "4", "4A", "4B", "4C", "5", "6"};
    private static Properties BRDS_DB = new Properties();
    
    static {
    	// One-character values are padded with '_' so every code is two characters; "4A", "4B" and
    	// "4C" already are.
    	BRDS_DB.setProperty("0","0_");
    	BRDS_DB.setProperty("1","1_");
    	BRDS_DB.setProperty("2","2_");
    	BRDS_DB.setProperty("3","3_");
    	BRDS_DB.setProperty("4","4_");
    	BRDS_DB.setProperty("4A","4A");
    	BRDS_DB.setProperty("4B","4B");
    	BRDS_DB.setProperty("4C","4C");
    	BRDS_DB.setProperty("5","5_");
    	BRDS_DB.setProperty("6","6_");
    	
    	STRING_ARRAY_TYPES.add( "class mellevex.types.enumeration.IMTypeBRDS" );
    }

    // database value stored for an empty or unknown entry
    private static String NOVALUE = "-_";
    /**
     * Each entry is followed by a backslash. ["1","4B"] gives 1_\4B\ and ["x","2"] gives -_\2_\,
     * because an unknown entry becomes NOVALUE. Null or empty input gives -_\ alone.
     */
    public static String cummulate( Collection<String> arr ){
		if( arr == null || arr.isEmpty() ){
			return NOVALUE + "\\";
		}
		boolean hasvalue = false;
		String val;
		StringBuffer sb = new StringBuffer();
		for( Iterator it = arr.iterator(); it.hasNext(); ){
			val = (String) it.next();
			val = BRDS_DB.getProperty(val);
			if( val != null ){
				hasvalue = true;
				sb.append(val).append("\\");
			}else{
				sb.append(NOVALUE).append("\\");
			}
		}
		// If no entry had a code, the result collapses to a single -_\. For ["x","y"] that means
		// one NOVALUE, not two.
		return hasvalue? sb.toString(): NOVALUE + "\\";
    }

    public String[] enumValues(){
	return valueRange;
    }
    
    public boolean isStrictEnum(){
	return true;
    }

    public String selectField( String fieldName,String fieldValue,String fieldOrder, IMBaseFieldManager fMngr )
		throws IOException{
	return "&nbsp;";
    }


    public String displayFieldText( String value, String name, Result oResult,  Properties professionProp ){
		if( value == null )
			return "" ;
	
		StringBuffer result = new StringBuffer();
		String val;
		// '_' and '\' are both delimiters, so 1_\4B\ yields tokens 1 and 4B and shows as "1;4B". A
		// stored -_\ shows as "-", and "" shows as "".
		for(StringTokenizer st = new StringTokenizer(value, "_\\"); st.hasMoreTokens();){
			val = st.nextToken();
			result.append( ";" ).append( val );
		}

		// Drops the ';' placed before the first token.
		return result.length() == 0 ? "" : result.substring( 1 );
    }
    
    public String displayField( String value, String name, Result oResult,  Properties professionProp, IMSession imSess ){
		return Helper.htmlEncode( displayFieldText(value,name,oResult,professionProp) );
    }

	/**
	 * Builds a filter clause suitable for IMFileSQL.select() sql query.
	 * @param fieldName IMTable field name for the clause
	 * @param value value to filter
	 * @return the filter string for the table
	 */
	public String filterSQLClauseAND( String fieldName, String value ){
		if( value == null || "".equals(value) ){
			return super.filterSQLClauseAND( fieldName, value );
		}
		IMFilterString fs = new IMFilterString();
		try{
			// If parsing fails, the value is retried in double quotes. A second failure is
			// ignored, and a null parts array falls back to the raw value.
			fs.parseFilterString( value );
		}catch( IMException e ){
			Helper.DEBUG( "IMTypeBRDS.filterSQLClauseAND", e.getMessage() );
			try{
				fs.parseFilterString( "\"" + value + "\"" );
			}catch( IMException e2 ){}
		}
		IMFilterStringPart[] fspa = fs.getFilterStringParts();
        if( fspa == null ){ return super.filterSQLClauseAND( fieldName, value ); }
		String val;
		for( int i=0; i<fspa.length; i++ ){
			val = fspa[i].getContent( true, false );
			// A negated "empty" becomes -_\, the stored form of a no-code entry. Any other content
			// maps through BRDS_DB, and unknown content, including a non-negated "empty", becomes
			// "-_" with no backslash.
			if( "empty".equals(val) && fs.isNegated() ){
				fspa[i].setContent( NOVALUE + "\\" );
			}else{
				fspa[i].setContent( BRDS_DB.getProperty(val, NOVALUE) );
			}
		}
		return super.filterSQLClauseAND( fieldName, fs.generateFilterString() );
	}
}
