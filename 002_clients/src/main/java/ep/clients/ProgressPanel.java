/*
 * Two-row panel with a left-aligned label above a JProgressBar that paints its percentage string.
 * setLabel swaps the text and colour, a null colour restoring the panel's own foreground, and
 * setProgress moves the bar within the min and max given at construction.
 */
package ep.clients;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

class ProgressPanel extends JPanel {
	private static final long serialVersionUID = 1965261668999038802L;

	JLabel m_label;
	JProgressBar m_progressBar;

	ProgressPanel(String labelText, int min, int max) {
		super();
		// GridLayout with two rows and zero columns stacks the label over the bar at equal height.
		setLayout(new GridLayout(2, 0));
		m_label = new JLabel(labelText, SwingConstants.LEFT);
		m_label.setHorizontalAlignment(SwingConstants.LEFT);
		m_label.setVerticalAlignment(SwingConstants.CENTER);
		m_progressBar = new JProgressBar(min, max);
		m_progressBar.setValue(0);
		m_progressBar.setStringPainted(true);
		add(m_label);
		add(m_progressBar);
	}

	void setLabel(String text, Color color) {
		m_label.setText(text);
		m_label.setBackground(this.getBackground());
		if (color != null) {
			m_label.setForeground(color);
		}
		else {
			m_label.setForeground(this.getForeground());
		}
	}

	void setLabel(String text) {
		setLabel(text, null);
	}

	void setProgress(int value) {
		m_progressBar.setValue(value);
	}
}
