// Stands in for javax.media.jai.JAI of Java Advanced Imaging (JAI): create() runs the operations that
// 002_clients calls ("scale", "translate", "crop", "transpose", "invert", "encode", "stream") at once,
// with Java2D and javax.imageio.
package javax.media.jai;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.RescaleOp;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.media.jai.operator.TransposeDescriptor;

public final class JAI {

	private JAI() {
	}

	public static RenderedOp create(String opName, Object param) {
		ParameterBlock pb = new ParameterBlock();
		pb.add(param);
		return create(opName, pb);
	}

	public static RenderedOp create(String opName, RenderedImage src, Object param1, Object param2, Object param3) {
		ParameterBlock pb = new ParameterBlock();
		pb.addSource(src);
		pb.add(param1);
		pb.add(param2);
		pb.add(param3);
		return create(opName, pb);
	}

	public static RenderedOp create(String opName, ParameterBlock pb) {
		String op = opName.toLowerCase(Locale.ROOT);
		try {
			// "stream": decode the image of an InputStream, placed at 0,0
			if ("stream".equals(op)) {
				// Any InputStream is taken here and decoded at once with ImageIO, whereas JAI's
				// "stream" operation takes a SeekableStream.
				InputStream in = (InputStream) pb.getObjectParameter(0);
				BufferedImage img = ImageIO.read(in);
				in.close();
				if (img == null)
					throw new IllegalArgumentException("stream: no decoder for this image");
				return new RenderedOp(img, 0, 0);
			}
			PlanarImage src = PlanarImage.wrapRenderedImage(pb.getRenderedSource(0));
			BufferedImage img = src.m_image;
			int w = img.getWidth();
			int h = img.getHeight();
			switch (op) {
			// x' = x*sx + tx, y' = y*sy + ty
			case "scale": {
				float sx = floatParam(pb, 0);
				float sy = floatParam(pb, 1);
				Interpolation interp = (Interpolation) pb.getObjectParameter(4);
				int dw = Math.max(1, Math.round(w * sx));
				int dh = Math.max(1, Math.round(h * sy));
				BufferedImage dst = newImage(img, dw, dh);
				Graphics2D g = dst.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					interp != null && interp.m_type == Interpolation.INTERP_BILINEAR
						? RenderingHints.VALUE_INTERPOLATION_BILINEAR
						: RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
				g.drawImage(img, 0, 0, dw, dh, null);
				g.dispose();
				return new RenderedOp(dst, Math.round(src.m_minX * sx + floatParam(pb, 2)),
					Math.round(src.m_minY * sy + floatParam(pb, 3)));
			}
			// moves the image only
			case "translate":
				return new RenderedOp(img, Math.round(src.m_minX + floatParam(pb, 0)),
					Math.round(src.m_minY + floatParam(pb, 1)));
			// x, y, width, height in the image's coordinates; the result stays at x, y
			case "crop": {
				Rectangle r = new Rectangle2D.Float(floatParam(pb, 0), floatParam(pb, 1), floatParam(pb, 2),
					floatParam(pb, 3)).getBounds().intersection(new Rectangle(src.m_minX, src.m_minY, w, h));
				BufferedImage dst = newImage(img, r.width, r.height);
				dst.setData(img.getData(new Rectangle(r.x - src.m_minX, r.y - src.m_minY, r.width, r.height))
					.createTranslatedChild(0, 0));
				return new RenderedOp(dst, r.x, r.y);
			}
			case "transpose": {
				Object type = pb.getObjectParameter(0);
				boolean turn = TransposeDescriptor.ROTATE_90.equals(type) || TransposeDescriptor.ROTATE_270.equals(type);
				AffineTransform at;
				// Only these four types are handled here; ROTATE_180, FLIP_DIAGONAL and
				// FLIP_ANTIDIAGONAL, which JAI's transpose also accepts, reach the
				// IllegalArgumentException below.
				if (TransposeDescriptor.FLIP_VERTICAL.equals(type))
					at = new AffineTransform(1, 0, 0, -1, 0, h);
				else if (TransposeDescriptor.FLIP_HORIZONTAL.equals(type))
					at = new AffineTransform(-1, 0, 0, 1, w, 0);
				else if (TransposeDescriptor.ROTATE_90.equals(type))
					at = new AffineTransform(0, 1, -1, 0, h, 0);
				else if (TransposeDescriptor.ROTATE_270.equals(type))
					at = new AffineTransform(0, -1, 1, 0, 0, w);
				else
					throw new IllegalArgumentException("transpose: unknown type " + type);
				BufferedImage dst = newImage(img, turn ? h : w, turn ? w : h);
				Graphics2D g = dst.createGraphics();
				g.drawImage(img, at, null);
				g.dispose();
				return new RenderedOp(dst, src.m_minX, src.m_minY);
			}
			// every sample v becomes max-v
			case "invert": {
				BufferedImage dst = newImage(img, w, h);
				float max = (1 << img.getSampleModel().getSampleSize(0)) - 1;
				new RescaleOp(-1f, max, null).filter(img.getRaster(), dst.getRaster());
				return new RenderedOp(dst, src.m_minX, src.m_minY);
			}
			// writes the image to an OutputStream in the named format ("JPEG")
			case "encode":
				if (!ImageIO.write(img, (String) pb.getObjectParameter(1), (OutputStream) pb.getObjectParameter(0)))
					throw new IllegalArgumentException("encode: no writer for " + pb.getObjectParameter(1));
				return new RenderedOp(img, src.m_minX, src.m_minY);
			default:
				throw new IllegalArgumentException("unknown operation: " + opName);
			}
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	private static float floatParam(ParameterBlock pb, int index) {
		return ((Number) pb.getObjectParameter(index)).floatValue();
	}

	// an empty image of the same kind as img
	private static BufferedImage newImage(BufferedImage img, int w, int h) {
		ColorModel cm = img.getColorModel();
		return new BufferedImage(cm, cm.createCompatibleWritableRaster(w, h), cm.isAlphaPremultiplied(), null);
	}
}
