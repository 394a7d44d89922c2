// Stands in for javax.media.jai.RenderedOp of Java Advanced Imaging (JAI): the result of JAI.create,
// computed at once rather than as a lazy node of an operation chain.
package javax.media.jai;

import java.awt.image.BufferedImage;

public class RenderedOp extends PlanarImage {

	RenderedOp(BufferedImage image, int minX, int minY) {
		super(image, minX, minY);
	}
}
