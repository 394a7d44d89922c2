package mellevex.imtables;

/**
 * The field manager of the study worklist and the archive lists: the fields of the given tables.
 */
public class IMFieldManager extends IMBaseFieldManager {
	public IMFieldManager(String fieldstable, String typestable, String[] tables) {
		super(fieldstable, typestable, tables);
	}
}
