/*
 * Limits a column to "yes" or "no", edited and filtered by choosing from a list.
 */
package mellevex.types.flag;

import mellevex.types.enumeration.IMTypeEnum;

/**
 * A yes/no column (VR "fl").
 */
public class IMTypeFlag extends IMTypeEnum {
	/**
	 * The edit form lists its options in this order.
	 */
	static final String[] VALUES = { "yes", "no" };

	public String[] enumValues(){
		return VALUES;
	}

	public boolean isStrictEnum(){
		return true;
	}
}
