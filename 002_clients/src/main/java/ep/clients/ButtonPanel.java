/*
 * Wraps one button in the center region of a BorderLayout, so the button stretches to fill the
 * panel and its icon or text stays centered.
 */
package ep.clients;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
   Button Panel in center for 1 button.
*/
class ButtonPanel extends JPanel
{
    private static final long serialVersionUID = 4358274488128043331L;
    
	ButtonPanel(JButton button)
    {
	super();
	setLayout(new BorderLayout(50,50));
	setAlignmentX(JPanel.CENTER_ALIGNMENT);
	setAlignmentY(JPanel.CENTER_ALIGNMENT);
	button.setHorizontalAlignment(JButton.CENTER);
	button.setVerticalAlignment(JButton.CENTER);
	add(button, BorderLayout.CENTER);
    }   
    

}
