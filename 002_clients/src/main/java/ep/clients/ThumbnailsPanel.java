/*
 * Shows a left-to-right strip of DisplayJAI thumbnails, where a thumbnail's number is its child
 * index in the panel. initImages appends empty components, and changeImage then scales each image
 * into the 106x150 box and fixes the component's size. A red line border marks the selection. The
 * mouse listeners given to the constructor are shared by every thumbnail. The size overrides add
 * up the children's widths, so an enclosing scroll pane sees the full strip.
 */
package ep.clients;

import com.sun.media.jai.widget.DisplayJAI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.RenderedImage;

import javax.media.jai.PlanarImage;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class ThumbnailsPanel extends JPanel {
	private static final long serialVersionUID = -4017845984452097674L;

	/**
	 * This is the box that each image is scaled into. The height is also the panel's fixed content
	 * height.
	 */
	public final static int THUMBNAIL_YSIZE=150, THUMBNAIL_XSIZE=106;
	
	/**
	 * Extra width added to each thumbnail, leaving a gap to its right-hand neighbour.
	 */
	public final static int SPACER_WIDTH=3;
	
	private MouseListener m_listener;
	
	private MouseMotionListener m_motionlistener;
	
	public final static String THUMBNAIL_COMPONENTNAME="ThumbnailComponent";
	
	public ThumbnailsPanel(MouseListener listener, MouseMotionListener motionlistener) {
		super();
		this.setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		this.m_listener = listener;
		this.m_motionlistener = motionlistener;
	}
	
	/**
	 * Only the upper bound is checked. A negative num fails with ArrayIndexOutOfBoundsException,
	 * and a child that is not a DisplayJAI fails with ClassCastException.
	 */
	public void setSelection(int num, boolean selected) throws Exception {
		Component[] parts = this.getComponents();
		
		if(num >= parts.length) {
			throw new Exception("num > parts.length in setSelection!");
		}
		
		DisplayJAI comp = (DisplayJAI) parts[num];
		
		// mark the selected thumbnail with a border
		if (selected) {
			comp.setBorder(BorderFactory.createLineBorder(Color.RED));
		}
		else {
			comp.setBorder(null);
		}
	}
	
	/**
	 * Clearing happens before setting, so when oldNum equals newNum the thumbnail ends up
	 * selected.
	 */
	public void changeSelection(int oldNum, int newNum) throws Exception {
		this.setSelection(oldNum, false);
		this.setSelection(newNum, true);
	}
	
	public void changeImage(PlanarImage data, int num, boolean selected) throws Exception {
		Component[] parts = this.getComponents();
		
		if(num >= parts.length) {
			throw new Exception("num > components.length in changeImage!");
		}
		
		DisplayJAI comp = (DisplayJAI) parts[num];
		// The border is set before sizing, so its insets are included. For a 106x150 image with
		// the 1-pixel red border, the size is 106+1+1+3=111 by 152.
		setSelection(num, selected);
		//set image
		data = Scanner.zoomImageToSize(data, THUMBNAIL_XSIZE,THUMBNAIL_YSIZE);
		comp.set(data);
		int xsize = data.getWidth() + comp.getInsets().left + comp.getInsets().right+ThumbnailsPanel.SPACER_WIDTH;	
		int ysize = data.getHeight() + comp.getInsets().top + comp.getInsets().bottom;
		comp.setSize(xsize,ysize);
		// Preferred, minimum and maximum are all pinned to the same size, so BoxLayout cannot
		// stretch or shrink the thumbnail.
		comp.setPreferredSize(new Dimension(xsize, ysize));
		comp.setMinimumSize(new Dimension(xsize, ysize));
		comp.setMaximumSize(new Dimension(xsize, ysize));
		comp.validate();
	}
	
	public RenderedImage getImage(int num) throws Exception {
		Component[] parts = this.getComponents();
		
		if(num >= parts.length) {
			throw new Exception("num > components.length in getImage!");
		}
		
		DisplayJAI comp = (DisplayJAI) parts[num];
		return comp.getSource();
	}
	
	public void deleteImage(int num) throws Exception {
		Component[] parts = this.getComponents();
		
		if(num >= parts.length) {
			throw new Exception("num > components.length in deleteImage!");
		}
		
		// Later thumbnails shift down one index. Their names keep the numbers given in initImages.
		this.remove(num);
		this.repaint();
	}
	
	public void deleteAllImages() throws Exception {
		this.removeAll();
		this.repaint();
	}
	
	/**
	 * New components are appended, but changeImage addresses them as planeStart+i. The panel must
	 * therefore hold exactly planeStart children beforehand. selPart is an absolute index: with
	 * planeStart 4, three parts and selPart 5, the second new thumbnail is selected.
	 */
	public void initImages(PlanarImage[] parts, int planeStart, int selPart) throws Exception {
		DisplayJAI comp;
		for(int i=planeStart;i<planeStart+parts.length;i++) {
			comp = new DisplayJAI();
			comp.setName(THUMBNAIL_COMPONENTNAME + i);
			comp.addMouseListener(m_listener);
			comp.addMouseMotionListener(m_motionlistener);
			comp.setAlignmentX(LEFT_ALIGNMENT);
			this.add(comp);
		}
		for(int i=0;i<parts.length;i++) {
			changeImage(parts[i],planeStart + i, (planeStart+i==selPart));
		}
		revalidate();
	}
	
	/**
	 * The width is the sum of the children's preferred widths, which already include the spacer.
	 * The height is always THUMBNAIL_YSIZE plus insets, whatever the children's heights are.
	 */
	public Dimension getPreferredSize() {
		Component[] parts = this.getComponents();
		int xsize = 0;
		int ysize = THUMBNAIL_YSIZE;
		for(int i=0;i<parts.length;i++) {
			xsize += parts[i].getPreferredSize().width;
		}
		return new Dimension(
				xsize + getInsets().left + getInsets().right,
				ysize + getInsets().top + getInsets().bottom);
		
	}
	
	public Dimension getMinimumSize() {
		Component[] parts = this.getComponents();
		int xsize = 0;
		int ysize = THUMBNAIL_YSIZE;
		for(int i=0;i<parts.length;i++) {
			xsize += parts[i].getMinimumSize().width;
		}
		return new Dimension(
				xsize + getInsets().left + getInsets().right,
				ysize + getInsets().top + getInsets().bottom);
		
	}	
}
