// Stands in for javax.media.jai.operator.TransposeDescriptor of Java Advanced Imaging (JAI): the
// flips and quarter turns of the "transpose" operation (ROTATE_90 turns clockwise).
package javax.media.jai.operator;

public class TransposeDescriptor {

	/**
	 * JAI uses TransposeType, not Integer.
	 */
	public static final Integer FLIP_VERTICAL = 0;
	public static final Integer FLIP_HORIZONTAL = 1;
	public static final Integer ROTATE_90 = 4;
	public static final Integer ROTATE_270 = 6;

	private TransposeDescriptor() {
	}
}
