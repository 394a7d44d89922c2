package ep.clients;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.RenderedImage;

import com.sun.media.jai.widget.DisplayJAI;

import javax.media.jai.PlanarImage;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The Scanner's page view, right of the settings column. Its inner component ("ImageComponent")
 * gets the Scanner's mouse listeners and shows the page at the image's minX/minY (so a translated
 * image is panned), with the crop rubber band over it. Mouse and rubber band coordinates are those
 * of the inner component.
 */
public class ImagePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public static final String IMAGE_COMPONENTNAME = "ImageComponent";

	// the crop rectangle as dragged (width/height may be negative), null if none
	Rectangle m_rect = null;

	DisplayJAI m_comp = new DisplayJAI() {
		private static final long serialVersionUID = 1L;

		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Rectangle r = getNormalizedRect();
			if (r != null) {
				g.setColor(Color.RED);
				g.drawRect(r.x, r.y, r.width, r.height);
			}
		}
	};

	public ImagePanel(MouseListener listener, MouseMotionListener motionListener, int appletWidth, int appletHeight) {
		super(new BorderLayout());
		setAlignmentY(JComponent.TOP_ALIGNMENT);
		m_comp.setName(IMAGE_COMPONENTNAME);
		m_comp.addMouseListener(listener);
		m_comp.addMouseMotionListener(motionListener);
		add(m_comp, BorderLayout.CENTER);
		calcSize(appletWidth, appletHeight);
	}

	// sizes the panel for an A4 page of the applet's height; the settings column keeps at least
	// MINLEFTSIZE unless the image would get narrower than MINIMAGEWIDTH; a narrower panel gets lower too
	public void calcSize(int appletWidth, int appletHeight) {
		int width = (int) (appletHeight / Scanner.m_aspectRatio);
		if (appletWidth - width < Scanner.MINLEFTSIZE)
			width = Math.max(appletWidth - Scanner.MINLEFTSIZE, Scanner.MINIMAGEWIDTH);
		int height = Math.min(appletHeight, (int) (width * Scanner.m_aspectRatio));
		Dimension size = new Dimension(width, height);
		setPreferredSize(size);
		setMinimumSize(size);
		setMaximumSize(size);
		setSize(size);
		revalidate();
	}

	public int getCompWidth() {
		return getPreferredSize().width;
	}

	public void setImage(PlanarImage image) {
		m_comp.set(image);
	}

	public RenderedImage getSource() {
		return m_comp.getSource();
	}

	// whether a point of the inner component lies on the image shown
	public boolean isOnTheImage(int x, int y) {
		RenderedImage img = m_comp.getSource();
		return img != null && new Rectangle(img.getMinX(), img.getMinY(), img.getWidth(), img.getHeight()).contains(x, y);
	}

	// shows the rubber band (a copy of the rectangle is kept)
	public void drawRect(Rectangle rect) {
		m_rect = new Rectangle(rect);
		m_comp.repaint();
	}

	public void stopRect() {
		m_rect = null;
		m_comp.repaint();
	}

	// the rubber band with positive sizes, relative to the image's top left corner, in shown pixels
	public Rectangle getRelCropRect() {
		Rectangle r = getNormalizedRect();
		RenderedImage img = m_comp.getSource();
		if (r == null || img == null)
			return new Rectangle();
		r.translate(-img.getMinX(), -img.getMinY());
		return r;
	}

	Rectangle getNormalizedRect() {
		if (m_rect == null)
			return null;
		Rectangle r = new Rectangle(m_rect.x, m_rect.y, 0, 0);
		r.add(m_rect.x + m_rect.width, m_rect.y + m_rect.height);
		return r;
	}
}
