package ep.clients;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public class DebugFrame extends JFrame {

    private static final long serialVersionUID = 8630341048014061772L;
    JTextPane m_debugPane;

    public DebugFrame () {
        super ("DEBUG");
        setLayout(new BoxLayout(getContentPane(), BoxLayout.PAGE_AXIS));
        setSize (500,400);
        m_debugPane = new JTextPane();
        getContentPane().add(new JScrollPane(m_debugPane));
    }

    public void append(String s)
    {
        String currentTxt = m_debugPane.getText();
        if (null==currentTxt)
            m_debugPane.setText(s);
        else
            m_debugPane.setText(currentTxt + "\n" + s);
    }
}
