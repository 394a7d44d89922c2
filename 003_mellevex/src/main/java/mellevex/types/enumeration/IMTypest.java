package mellevex.types.enumeration;

import mellevex.util.LocalizedMessage;

/**
 * The status of a study (Dcstudy.MAINST, VR "st"): negative for an order whose examination
 * is not done, 0 for a new study, up to 100 (final) and 101 (final, amended).
 * The names are the messages IMTYPEST_&lt;status&gt;.
 */
public class IMTypest extends IMTypeEnum {
	static final String[] STATUSES = { "-80", "-40", "-20", "-5", "0", "10", "20", "40", "60", "100", "101" };

	public String[] enumValues(){
		return STATUSES;
	}

	public boolean isStrictEnum(){
		return true;
	}

	/** The name of a status; an unknown status as it is. */
	public String display( String value ){
		if( value == null ) return "";
		String key = "IMTYPEST_" + value.trim();
		String name = LocalizedMessage.getSimpleMessage( key );
		return key.equals( name ) ? value : name;
	}

	public String displayText( String value ){
		return display( value );
	}
}
