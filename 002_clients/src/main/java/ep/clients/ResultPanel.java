/*
 * Panel showing one result row, a label with optional buttons, in a centered flow. Vertical glue
 * above and below keeps the row at mid-height, and setResult replaces the row each time.
 */
package ep.clients;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

class ResultPanel extends JPanel 
{
	private static final long serialVersionUID = -4045406517479579735L;

	JPanel m_content;
	/**
	 * Create the panel.
	 */
	ResultPanel() 
	{
		this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		this.add(Box.createVerticalGlue());
		
		m_content=new JPanel();
		m_content.setLayout(new FlowLayout(FlowLayout.CENTER,10,3));
		m_content.setAlignmentY(Component.CENTER_ALIGNMENT);
		this.add(m_content);
		
		this.add(Box.createVerticalGlue());


	}
	
	/**
	 * Drops the previous label and buttons; null buttons shows the label alone.
	 */
	void setResult(String text,JButton[] buttons)
	{
		m_content.removeAll();
		m_content.setBackground(this.getBackground());
		m_content.setForeground(this.getForeground());
		JLabel label = new JLabel(text);
		label.setAlignmentY(Component.CENTER_ALIGNMENT);
		m_content.add(label);
		if(buttons!=null)
		{
			for (int i=0;i<buttons.length;i++)
			{
				buttons[i].setAlignmentY(Component.CENTER_ALIGNMENT);
				m_content.add(buttons[i]);
			}
		}
		
		// Fixes the row to the panel's current width and its own minimum height, so BoxLayout
		// cannot stretch it; before layout the width is 0.
		Dimension dim=m_content.getMinimumSize();
		dim.setSize(this.getWidth(),dim.getHeight());
		m_content.setPreferredSize(dim);
		
		m_content.setMaximumSize(m_content.getPreferredSize());
		m_content.revalidate();
	}
}
