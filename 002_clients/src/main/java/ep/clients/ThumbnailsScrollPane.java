/*
 * Wraps a component in a borderless scroll pane. It reports the component's size plus the
 * horizontal scrollbar's height, so a scrollbar appearing does not cover the content. With no
 * component, it reports 0x0.
 */
package ep.clients;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JScrollPane;

public class ThumbnailsScrollPane extends JScrollPane {
	private static final long serialVersionUID = -1074846281178761663L;
	
	private Component m_panel;
	
	public ThumbnailsScrollPane(Component panel) {
		super(panel);
		m_panel = panel;
		setBorder(null);
	}
	
	public Dimension getPreferredSize() {
		if(m_panel == null) {
			return new Dimension(0,0);
		}
		Dimension dim = m_panel.getPreferredSize();
		
		if(getHorizontalScrollBar() != null) {
			// This is the bar's current height, which is 0 before it has been laid out.
			int height = getHorizontalScrollBar().getHeight();
			// to show unplanned scrollbar
			dim.height += height;
		}

		return dim;
	}
	
	public Dimension getMinimumSize() {
		if(m_panel == null) {
			return new Dimension(0,0);
		}
		Dimension dim = m_panel.getMinimumSize();
		if(getHorizontalScrollBar() != null) {
			int height = getHorizontalScrollBar().getHeight();
			// to show unplanned scrollbar
			dim.height += height;
		}
		
		return dim;
	}
}
