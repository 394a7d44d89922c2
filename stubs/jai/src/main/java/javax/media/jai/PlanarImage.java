// Stands in for javax.media.jai.PlanarImage of Java Advanced Imaging (JAI): an image held whole in a
// BufferedImage, placed at minX/minY in its coordinate space (translate, crop and scale move it).
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Vector;

public class PlanarImage implements RenderedImage {

	BufferedImage m_image;
	int m_minX;
	int m_minY;

	PlanarImage(BufferedImage image, int minX, int minY) {
		m_image = image;
		m_minX = minX;
		m_minY = minY;
	}

	// a PlanarImage as it is, a BufferedImage placed at 0,0 (002_clients has no other RenderedImage)
	public static PlanarImage wrapRenderedImage(RenderedImage img) {
		if (img instanceof PlanarImage)
			return (PlanarImage) img;
		return new RenderedOp((BufferedImage) img, 0, 0);
	}

	// the pixels, without the minX/minY placement
	public BufferedImage getAsBufferedImage() {
		return m_image;
	}

	public int getWidth() { return m_image.getWidth(); }
	public int getHeight() { return m_image.getHeight(); }
	public int getMinX() { return m_minX; }
	public int getMinY() { return m_minY; }
	public ColorModel getColorModel() { return m_image.getColorModel(); }
	public SampleModel getSampleModel() { return m_image.getSampleModel(); }
	public Vector<RenderedImage> getSources() { return null; }
	public Object getProperty(String name) { return m_image.getProperty(name); }
	public String[] getPropertyNames() { return null; }

	// one tile holds the whole image
	public int getNumXTiles() { return 1; }
	public int getNumYTiles() { return 1; }
	public int getMinTileX() { return 0; }
	public int getMinTileY() { return 0; }
	public int getTileWidth() { return getWidth(); }
	public int getTileHeight() { return getHeight(); }
	public int getTileGridXOffset() { return m_minX; }
	public int getTileGridYOffset() { return m_minY; }
	public Raster getTile(int tileX, int tileY) { return getData(); }

	public Raster getData() {
		return m_image.getData().createTranslatedChild(m_minX, m_minY);
	}

	public Raster getData(Rectangle rect) {
		return m_image.getData(new Rectangle(rect.x - m_minX, rect.y - m_minY, rect.width, rect.height))
			.createTranslatedChild(rect.x, rect.y);
	}

	public WritableRaster copyData(WritableRaster raster) {
		if (raster == null)
			return m_image.copyData(null).createWritableTranslatedChild(m_minX, m_minY);
		raster.setRect(getData());
		return raster;
	}
}
