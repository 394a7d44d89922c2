// Stands in for javax.media.jai.Interpolation of Java Advanced Imaging (JAI): names the resampling
// that the "scale" operation hands to Java2D.
package javax.media.jai;

public class Interpolation {

	public static final int INTERP_BILINEAR = 1;

	final int m_type;

	private Interpolation(int type) {
		m_type = type;
	}

	public static Interpolation getInstance(int type) {
		return new Interpolation(type);
	}
}
