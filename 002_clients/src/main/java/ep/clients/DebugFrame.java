/*
 * Window that collects debug text lines in a scrollable text pane; callers on any thread add lines
 * through append, which passes the work to the Swing event thread.
 */
package ep.clients;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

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
        // the tasks append from their worker threads; the text pane is changed on the event thread
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> append(s));
            return;
        }
        // Each call rewrites the whole text with the new line added after a newline, so the pane
        // holds every line appended so far.
        String currentTxt = m_debugPane.getText();
        if (null==currentTxt)
            m_debugPane.setText(s);
        else
            m_debugPane.setText(currentTxt + "\n" + s);
    }
}
