package ep.clients;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Shows a single-selection save/custom file chooser for a background worker and returns the
 * selected file, or null if the dialog was not approved.
 */
public class FileSelectorTask extends SwingWorker<File, Void> {

	int m_mode;
	String m_proposedName;
	String m_dialogTitle;
	String m_approveButtonText;
	String m_approveButtonToolTip;

	FileSelectorTask(int mode, String proposedName, String dialogTitle, String approveButtonText,
			String approveButtonToolTip) {
		m_mode = mode;
		m_proposedName = proposedName;
		m_dialogTitle = dialogTitle;
		m_approveButtonText = approveButtonText;
		m_approveButtonToolTip = approveButtonToolTip;
	}

	@Override
	protected File doInBackground() throws Exception {
		// the chooser is made and shown on the event thread, while this worker waits for it
		final File[] selectedFile = { null };
		// invokeAndWait blocks this worker thread until the dialog closes. The result comes back
		// through a one-element array because the lambda can only capture effectively final
		// locals.
		SwingUtilities.invokeAndWait(() -> {
			JFileChooser fileChooser = new JFileChooser();
			fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
			// m_mode goes straight to setFileSelectionMode, so it must be FILES_ONLY,
			// DIRECTORIES_ONLY or FILES_AND_DIRECTORIES. Any other value throws on the event
			// thread, and doInBackground then fails with an InvocationTargetException.
			fileChooser.setFileSelectionMode(m_mode);
			fileChooser.setMultiSelectionEnabled(false);
			if (m_dialogTitle != null)
				fileChooser.setDialogTitle(m_dialogTitle);
			if (m_proposedName != null)
				fileChooser.setSelectedFile(new File(m_proposedName));

			// only set the button text and tool tip if specified
			if (m_approveButtonText != null)
				fileChooser.setApproveButtonText(m_approveButtonText);
			if (m_approveButtonToolTip != null)
				fileChooser.setApproveButtonToolTipText(m_approveButtonToolTip);

			// With custom button text, showDialog gets null text so the text set above is kept.
			// Otherwise the standard save dialog is used. Cancel, close or error all leave the
			// result null.
			if (JFileChooser.APPROVE_OPTION == (m_approveButtonText == null ? fileChooser
					.showSaveDialog(null) : fileChooser.showDialog(null, null))) {
				selectedFile[0] = fileChooser.getSelectedFile();
			}
		});
		return selectedFile[0];
	}
}
