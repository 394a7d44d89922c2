/*
 * Single-row panel that pairs a caption label with a borderless, read-only text field, both flowed
 * to the left, and takes its sizes from those two children.
 */
package ep.clients;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DemographicsTextPanel extends JPanel {
    
    private static final long serialVersionUID = 5828306194968666444L;
    private JLabel m_label;
    private JTextField m_field;

    /**
     * Creates a panel showing a label followed by a read-only value field.
     * 
     * @param labelStr The label text
     * @param valueStr The value text
     */
    DemographicsTextPanel (String labelStr, String valueStr)
    {
        setLayout(new FlowLayout(FlowLayout.LEFT)); 
        setAlignmentX(LEFT_ALIGNMENT);
        m_label = new JLabel(labelStr);
        m_label.setHorizontalAlignment(JLabel.LEFT);
        add(m_label);        
        
        m_field = new JTextField(valueStr);
        m_field.setHorizontalAlignment(JTextField.LEFT);
        m_field.setEditable(false);
        m_field.setBorder(null);
        add(m_field);       
    }

    @Override
    public Dimension getMinimumSize() {
        // Width is the sum of the two children's minimum widths and height is the taller of the
        // two; the FlowLayout gaps are not added, so a 40-wide label and a 100-wide field give
        // 140.
        Dimension dim = new Dimension(0,0);    
        dim.width = m_label.getMinimumSize().width + m_field.getMinimumSize().width;
        dim.height = Math.max(m_label.getMinimumSize().height, 
                m_field.getMinimumSize().height);   
        return dim;
    }

    @Override
    public Dimension getPreferredSize() {
        // Same rule as the minimum size, applied to the preferred sizes of the label and the
        // field.
        Dimension dim = new Dimension(0,0);    
        dim.width = m_label.getPreferredSize().width + m_field.getPreferredSize().width;
        dim.height = Math.max(m_label.getPreferredSize().height, m_field.getPreferredSize().height);               
        return dim;
    }
    
    
}
