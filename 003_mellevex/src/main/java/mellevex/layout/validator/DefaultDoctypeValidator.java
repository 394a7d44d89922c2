/*
 * Checks a doctype record: preValidate marks DTNA and DTUI as mandatory, and validate requires
 * both to be unique, blocks moving DTUI away from "0", and warns about repeated group and user
 * names. Errors and warnings go to the inherited m_errors and m_warnings. Only while saving, each
 * of DTQD, DTAD, DTOD and DTPD that is "yes" triggers a setEachRecordsValue call on m_doctypeTable
 * with "no" and the record's DTUI.
 */
package mellevex.layout.validator;

import java.util.Properties;

public class DefaultDoctypeValidator extends DBValidator {
	protected void preValidate() {
                setMandatoryError("DTNA");
                setMandatoryError("DTUI");
	}

	public void validate() {

		mustBeUnique( "DTNA", "doctypePage" );
		mustBeUnique( "DTUI", "doctypePage" );

		String defValue = "";
		String newValue = m_rootRec.getCurrentValue("DTUI", defValue);
                String oldValue = m_rootRec.getOldValue("DTUI", defValue);
		// The empty default never equals "0", so a record with no old DTUI passes. Only a change
		// from "0" to another value is an error; changing to "0" is allowed.
		if( "0".equals(oldValue) && !"0".equals(newValue) ){
			m_errors.add("The 0 id of the undefined document types cannot be changed.");
		}

		// Warn about group names defined in more than one record:
		Properties putList = new Properties();
		// putList records each name as "Exists" on first sight and "Warninged" once warned, so A,
		// A, A gives a single warning: the third A matches neither test.
		RecordIterator iter = getIterator( m_doctypeGroupTable );
		while( iter.next() ){
			String val = iter.getValue("DGNA");
			// Records with no DGNA value are skipped rather than counted.
			if( val == null ) continue;
			if( "Exists".equals(putList.getProperty(val)) ){
				m_warnings.add("2 or more records defined for the " + val + " group, this may cause confusion.");
				putList.setProperty( val, "Warninged" );
			}else{
				if( putList.getProperty(val) == null )
					putList.setProperty( val, "Exists" );
			}
		}
		// Do the same with users:
		putList = new Properties();
		// A fresh Properties keeps user names from matching group names seen above.
		iter = getIterator( m_doctypeUserTable );
		while( iter.next() ){
			String val = iter.getValue("DUNA");
			if( val == null ) continue;
			if( "Exists".equals(putList.getProperty(val)) ){
				m_warnings.add("2 or more records defined for the " + val + " user, this may cause confusion.");
				putList.setProperty( val, "Warninged" );
			}else{
				if( putList.getProperty(val) == null )
					putList.setProperty( val, "Exists" );
			}
		}

		// If setting a parameter as default for all records:
		if( !isSaving() ) return; // not saved (yet): the other records keep theirs

		// A missing flag counts as "no", which skips the call below. newValue is the DTUI read
		// earlier and may be the empty default.
		String flagValue = m_rootRec.getCurrentValue("DTQD", "no");
		if( "yes".equals(flagValue) ){
			setEachRecordsValue( m_doctypeTable, "DTQD", "no", "DTUI", newValue );
		}
		flagValue = m_rootRec.getCurrentValue("DTAD", "no");
		if( "yes".equals(flagValue) ){
			setEachRecordsValue( m_doctypeTable, "DTAD", "no", "DTUI", newValue );
		}
		flagValue = m_rootRec.getCurrentValue("DTOD", "no");
		if( "yes".equals(flagValue) ){
			setEachRecordsValue( m_doctypeTable, "DTOD", "no", "DTUI", newValue );
		}
		flagValue = m_rootRec.getCurrentValue("DTPD", "no");
		if( "yes".equals(flagValue) ){
			setEachRecordsValue( m_doctypeTable, "DTPD", "no", "DTUI", newValue );
		}
	}
}
