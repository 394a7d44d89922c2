package mellevex.types.enumeration;

/**
 * The normality of a report (Dcreport.INORMALST): ABNORMAL, NORMAL or UNKNOWN.
 * A study holds the lowest of its reports as a number (getNumeric).
 */
public class IMTypeni extends IMTypeEnum {
	static final String[] NORMALITIES = { "ABNORMAL", "NORMAL", "UNKNOWN" };

	public String[] enumValues(){
		return NORMALITIES;
	}

	/** 1 (abnormal), 2 (normal) or 3 (unknown, also for any other value) */
	public static int getNumeric( String normality ){
		for( int i = 0; i < NORMALITIES.length - 1; i++ ){
			if( NORMALITIES[i].equalsIgnoreCase(normality) ) return i + 1;
		}
		return NORMALITIES.length;
	}

	/** The less normal of two normalities; a known one before UNKNOWN. */
	public static String getMinNormalityStatus( String a, String b ){
		return getNumeric(b) < getNumeric(a) ? b : a;
	}
}
