// Stands in for com.sun.media.jai.widget.DisplayJAI of Java Advanced Imaging (JAI): a Swing component
// that shows a RenderedImage inside its border, placed at the image's minX/minY.
package com.sun.media.jai.widget;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.image.RenderedImage;

import javax.media.jai.PlanarImage;
import javax.swing.JComponent;

public class DisplayJAI extends JComponent {

	private static final long serialVersionUID = 1L;

	protected RenderedImage m_source = null;

	public DisplayJAI() {
	}

	public void set(RenderedImage source) {
		m_source = source;
		repaint();
	}

	public RenderedImage getSource() {
		return m_source;
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (m_source != null) {
			Insets in = getInsets();
			g.drawImage(PlanarImage.wrapRenderedImage(m_source).getAsBufferedImage(),
				in.left + m_source.getMinX(), in.top + m_source.getMinY(), null);
		}
	}
}
