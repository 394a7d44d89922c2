/*
 * Asks the user for a filename in a modal dialog, in one of two layouts chosen at construction.
 * When the name already exists, it offers Overwrite, Save As with a text field, and Cancel;
 * otherwise it offers a text field and an OK button. Each button listener records the outcome in
 * m_success, m_overwrite and m_filename before hiding the dialog. Callers read those fields and
 * getFilename once the dialog is hidden.
 */
package ep.clients;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class FilenameDialog extends JDialog {

    private static final long serialVersionUID = -3134587935413553005L;
    JTextField m_filenameField;
    JButton m_okButton;
    JButton m_overwriteButton;
    JButton m_saveasButton;
    JButton m_cancelButton;
    JPanel m_saveAsPanel;
    private String m_filename;
    /**
     * Read only by createGUI to pick the layout, so changing it after construction has no effect.
     */
    private boolean m_isExists;
    /**
     * Set to true by Overwrite or by a name that passes check; Cancel leaves it unchanged.
     */
    public boolean m_success;
    public boolean m_overwrite;
	/**
	 * Serves two roles: it is the name returned on Overwrite, and it is the name that a Save As
	 * entry must differ from.
	 */
	private String m_oldname;

    public FilenameDialog(boolean isExists, String oldname) {
    	super();
        // initialize class data members
        m_filenameField = new JTextField();
        m_okButton = new JButton("OK");
        m_overwriteButton = new JButton("Overwrite");
        m_saveasButton = new JButton("Save File As");
        m_cancelButton = new JButton("Cancel");
        m_saveAsPanel = new JPanel();
        m_filename = null;
        m_isExists = isExists;
        m_success = false;
        m_overwrite = false;
        m_oldname = oldname; 
        createGUI();
    }

    private void createGUI() {

        // set background color
        setBackground(new java.awt.Color(204, 204, 204));
        // set font
        setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 11));
        // Because the dialog is application-modal, making it visible blocks the caller until a
        // listener calls setVisible(false).
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

        // main panel with an empty border
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        add(panel);

        // fill in panel depending on whether filename exists on the server
        ActionListener okLister = new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    if (check()) {
                        fill();
                        setVisible(false);
                    }
                }
            };

        if (m_isExists) {
            setTitle("File already exists on the server");
            panel.setLayout(new FlowLayout());

            // 1. add Overwrite button
            panel.add(m_overwriteButton);
            m_overwriteButton.addActionListener(new ActionListener() {
                    public void actionPerformed(final ActionEvent e) {
                    	m_success = true;
                        m_overwrite = true;
                        // Overwrite ignores the text field and returns the old name unchanged.
                        m_filename = m_oldname;
                        setVisible(false);
                    }
                });

            // 2. add panel with SaveAs button and text field
            m_saveAsPanel.setLayout(new BoxLayout(m_saveAsPanel,
                                                  BoxLayout.PAGE_AXIS));
            m_saveAsPanel.setBorder(BorderFactory.createEmptyBorder(10, 10,
                                                                    10, 10));
            m_saveAsPanel.add(m_saveasButton);
            m_saveAsPanel.add(m_filenameField);
            panel.add(m_saveAsPanel);
            m_saveasButton.addActionListener(okLister);
            m_filenameField.addActionListener(okLister);

            // 3. add cancel button
            panel.add(m_cancelButton);
            m_cancelButton.addActionListener(new ActionListener() {
                    public void actionPerformed(final ActionEvent e) {
                        setVisible(false);
                    }
                });

        } else { // filename does not exist on the server, display filename box and OK button
            setTitle("Insert filename");

            panel.setLayout(new BorderLayout());
            JPanel card1 = new JPanel();
            JPanel card2 = new JPanel();
            panel.add(card1, BorderLayout.CENTER);
            panel.add(card2, BorderLayout.SOUTH);
            card1.setLayout(new BoxLayout(card1, BoxLayout.PAGE_AXIS));
            card1.add(new JLabel("Insert filename (no extension needed)"));
            card1.add(m_filenameField);
            // Left-aligns the label and field so they line up on the page axis of the BoxLayout.
            for (java.awt.Component comp : card1.getComponents()) {
                if (comp instanceof JComponent)
                    ((JComponent) comp).setAlignmentX(Component.LEFT_ALIGNMENT);
            }

            card2.add(m_okButton);
            m_okButton.addActionListener(okLister);
            m_filenameField.addActionListener(okLister);
        }
    }

    boolean check() {
        String filename = m_filenameField.getText().trim();
        // Trims before comparing. For example, "  scan1 " against an old name of "scan1" trims to
        // "scan1" and is rejected, so the dialog stays open. With a null old name, any non-empty
        // text passes.
        m_success = filename.length() > 0 && (m_oldname == null || !m_oldname.equals(filename));
        return m_success;
    }

    void fill() {
        // Re-reads and trims the field; the only caller runs it after check has returned true.
        m_filename = m_filenameField.getText().trim();
    }

    // set background color for whole JDialog (modal)

    @Override
    public void setBackground(java.awt.Color color) {
        // Called first thing in createGUI, before the panel is added, so at that point only the
        // superclass call takes effect. The same holds for setFont below.
        int count = getContentPane().getComponentCount();
        for (int i = 0; i < count; i++) {
            getComponent(i).setBackground(color);
        }
        super.setBackground(color);
    }

    // set font for whole JDialog (modal)

    @Override
    public void setFont(java.awt.Font font) {
        int count = getContentPane().getComponentCount();
        for (int i = 0; i < count; i++) {
            getComponent(i).setFont(font);
        }
        super.setFont(font);
    }

    /**
     * Returns null after Cancel or while no name has been accepted, and returns the old name after
     * Overwrite.
     */
    public String getFilename() {
        return m_filename;
    }
}
