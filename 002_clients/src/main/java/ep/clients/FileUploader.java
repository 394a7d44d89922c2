package ep.clients;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileFilter;

/**
 * Applet that uploads either a single DICOMDIR file or a compressed archive of multiple selected
 * files; the directory of the selected files is used as the study directory.
 */
public class FileUploader extends JApplet implements PropertyChangeListener, ActionListener {

	private static final long serialVersionUID = -8336884353653334097L;

	/**
	 * Stored under java.io.tmpdir. It holds the last study directory, which becomes the chooser's
	 * start directory next time.
	 */
	public static final String SAVED_DIR_FILENAME = "eRad-FileUpload-LastDir.txt";
	DebugFrame m_debugFrame;
	ProgressPanel m_progressPanel;
	ResultPanel m_resultPanel;
	ButtonPanel m_buttonPanel;
	CardLayout m_mainPanel;
	boolean m_debug;
	String m_uploadURL; // upload single file
	String m_uploadURLFiles; // upload .dcm files archive
	String m_redirectURL;
	UploadTask m_uploadTask;
	String m_studyDir;
	String m_tempdir;
	CompressTask m_compressTask = null;
	boolean m_isDicomdir;

	/**
	 * Called by the browser or applet viewer to inform this JApplet that it has been loaded into
	 * the system. It is always called before the first time that the start method is called.
	 */
	@Override
	public void init() {
		m_studyDir = null;

		// read in the extra parameters from the HTML page
		m_debug = "true".equals(getParameter("debug"));
		m_uploadURL = getParameter("uploadurl");
		m_uploadURLFiles = getParameter("uploadurlfiles");
		m_redirectURL = getParameter("redirecturl");
		// actionPerformed resets this for every upload. It decides whether the redirect carries
		// cFilesOnly=true.
		m_isDicomdir = true;

		try {
			// The GUI is built on the event thread, and init waits for it so the panels and debug
			// frame exist before any event arrives. A failure here is only logged, and those
			// fields then stay null.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					createGUI();
				}
			});
		} catch (Exception e) {
			System.err.println("createGUI didn't successfully complete");
		}
	}

	/**
	 * Called by the browser or applet viewer to inform this JApplet that it should stop its execution.
	 * It is called when the Web page that contains this applet has been replaced by another page, and
	 * also just before the applet is to be destroyed.
	 */
	@Override
	public void stop() {
	}

	void createGUI() {
		m_mainPanel = new CardLayout();
		setLayout(m_mainPanel);

		this.getRootPane().setBorder(new LineBorder(Color.BLACK, 1));

		JButton button = new JButton("Select");
		button.addActionListener(this);
		button.setAlignmentX(JButton.CENTER_ALIGNMENT);
		// The card names "BUTTON", "PROGRESS" and "RESULT" must match the show() calls in
		// actionPerformed, propertyChange and done.
		add(new ButtonPanel(button), "BUTTON");
		m_progressPanel = new ProgressPanel("Progress panel", 0, 100);
		add(m_progressPanel, "PROGRESS");
		m_resultPanel = new ResultPanel();
		add(m_resultPanel, "RESULT");

		m_debugFrame = new DebugFrame();
		if (m_debug)
			m_debugFrame.setVisible(true);
		m_debugFrame.append("Initialized, Version: 9");
		m_tempdir = System.getProperties().getProperty("java.io.tmpdir");
		m_debugFrame.append("tempdir:" + m_tempdir);
	}

	protected File[] getFiles() {
		// read in last visited directory from file
		String lastDir = null;
		// If lastDir stays null, JFileChooser opens in the user's default directory.
		if (m_tempdir != null)
			lastDir = Helper.readTextFile(m_tempdir + "/" + SAVED_DIR_FILENAME);

		// create file chooser
		JFileChooser fileChooser = new JFileChooser(lastDir);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setMultiSelectionEnabled(true);
		fileChooser.setDialogTitle("Select a DICOMDIR file");
		// There is no all-files filter, so the two filters below split the choice. Directories
		// pass the DICOMDIR filter so the user can navigate. The second filter accepts every name
		// except DICOMDIR.
		fileChooser.setAcceptAllFileFilterUsed(false);

		// add file filters
		FileFilter dicomdirFilter = new FileFilter() {
			public String getDescription() {
				return "DICOMDIR";
			}

			public boolean accept(File f) {
				// The name match ignores case, so "dicomdir" counts as well.
				return f.isDirectory() || "DICOMDIR".equals(f.getName().toUpperCase());
			}
		};
		fileChooser.addChoosableFileFilter(dicomdirFilter);
		fileChooser.addChoosableFileFilter(new FileFilter() {
			public String getDescription() {
				return "Individual Files";
			}

			public boolean accept(File f) {
				return !"DICOMDIR".equals(f.getName().toUpperCase());
			}
		});
		fileChooser.setFileFilter(dicomdirFilter);

		File[] selectedFiles = null;
		if (JFileChooser.APPROVE_OPTION == fileChooser.showOpenDialog(null)) {
			selectedFiles = fileChooser.getSelectedFiles();
		}
		// Null when the dialog is cancelled or closed.
		return selectedFiles;
	}

	public void propertyChange(PropertyChangeEvent evt) {
		m_debugFrame.append("Property Changed: " + evt.getPropertyName());
		// process progress changes
		if ("progress" == evt.getPropertyName()) {
			int progress = (Integer) evt.getNewValue();
			m_debugFrame.append("    Progress: " + progress);
			m_progressPanel.setProgress(progress);
		}
		// process state changes
		else if ("state" == evt.getPropertyName()) {
			SwingWorker.StateValue state = (SwingWorker.StateValue) evt.getNewValue();

			// Only DONE is handled, so the get() calls below return without blocking.
			if (SwingWorker.StateValue.DONE != state)
				return;

			Object source = evt.getSource();
			try {
				if (source instanceof UploadTask) {
					m_debugFrame.append("Upload Task finished");
					String tempName = m_uploadTask.get();
					// The upload task returns the server's temp name, and null is treated as
					// failure.
					if (tempName != null) {
						m_debugFrame.append("temp file name:" + tempName);
						m_debugFrame.append("study dir:" + m_studyDir);
						// Parameters are appended with '&', so redirecturl must already contain a
						// query part. A null m_studyDir makes encode throw, which ends in "ERROR".
						getAppletContext().showDocument(
								new URL(m_redirectURL + "&cTempName=" + URLEncoder.encode(tempName, "UTF-8") + "&cStudydir="
										+ URLEncoder.encode(m_studyDir, "UTF-8") + (m_isDicomdir ? "" : "&cFilesOnly=true")));
					} else {
						done("ERROR");
					}
				} else if (source instanceof CompressTask) {
					m_debugFrame.append("compress task finished");
					// Compression is the first of two phases. Its local archive is then uploaded
					// to uploadurlfiles, with progress restarting at 0.
					String tempFileName = m_compressTask.get();
					m_debugFrame.append("Local temp file name:" + tempFileName);
					m_progressPanel.setLabel("Uploading files");
					m_progressPanel.setProgress(0);
					m_uploadTask = new UploadTask(m_uploadURLFiles, tempFileName, m_debugFrame,
							"cFile");
					m_uploadTask.addPropertyChangeListener(this);
					m_uploadTask.execute();
					m_debugFrame.append("Upload Task started");
				} else if (source instanceof WaitTask) {
					// After done() has shown the result for the wait period, the applet returns to
					// the Select button.
					m_mainPanel.show(this.getContentPane(), "BUTTON");
				}
			} catch (Exception e) {
				m_debugFrame.append("EXCEPTION: " + e.toString());
				done("ERROR");
			}

		}
	}

	public void actionPerformed(ActionEvent e) {
		m_debugFrame.append("Start button has been clicked BUUU");
		// The progress card is shown before the chooser opens. A cancel therefore goes through
		// done(), which shows "Cancelled" and then returns to the button.
		m_mainPanel.show(this.getContentPane(), "PROGRESS");

		File[] selectedFiles = getFiles();
		// last invocation was cancelled from within the file chooser
		if (selectedFiles == null || selectedFiles.length == 0) {
			m_debugFrame.append("no file selected!");
			done("Cancelled");
			return;
		}

		// Only exactly one existing file named DICOMDIR is uploaded directly. Any other selection,
		// including one ordinary file, goes through the archive route.
		if (selectedFiles.length == 1 && selectedFiles[0] != null && selectedFiles[0].exists()
				&& "DICOMDIR".equals(selectedFiles[0].getName().toUpperCase())) {
			// if one file selected and it is "DICOMDIR" then just upload that single file

			m_isDicomdir = true;
			String strFileName = selectedFiles[0].getAbsolutePath();
			m_debugFrame.append("dicomdir selected:" + strFileName);
			m_studyDir = selectedFiles[0].getParent();

			m_debugFrame.append("selected file:" + strFileName);
			m_progressPanel.setLabel("Uploading DICOMDIR " + strFileName);
			m_progressPanel.setProgress(0);
			// upload to server
			m_uploadTask = new UploadTask(m_uploadURL, strFileName, m_debugFrame, "cFile");

			m_uploadTask.addPropertyChangeListener(this);
			m_uploadTask.execute();
			m_debugFrame.append("Upload Task started");
		} else {
			// otherwise (more files selected) create zip archive and upload that

			m_isDicomdir = false;
			// concatenate list of filenames (separated by line feed)
			String strFileNames = "";
			boolean isFirst = true;
			for (int i = 0; i < selectedFiles.length; i++) {
				// Null or missing entries are skipped. The study directory comes from the first
				// file that exists.
				if (selectedFiles[i] == null || !selectedFiles[i].exists())
					continue;
				if (isFirst) {
					m_studyDir = selectedFiles[i].getParent();
					// save selected folder "last visited" in temp folder for further retrieval
					if (m_tempdir != null) {
						Helper.writeTextFile(
								m_tempdir + "/" + SAVED_DIR_FILENAME, m_studyDir);
					}
					isFirst = false;
				} else
					strFileNames += "\n";
				strFileNames += selectedFiles[i].getName();
			}

			m_debugFrame.append("Filenames to upload: " + strFileNames);
			// Every entry was skipped, so there is nothing to compress.
			if (strFileNames.equals("")) {
				m_debugFrame.append("no valid file selected!");
				done("Cancelled");
				return;
			}

			m_progressPanel.setLabel("Compressing files");
			m_progressPanel.setProgress(0);
			m_debugFrame.append("Compression started");

			// start compressing files into a single file
			try {
				m_compressTask = new CompressTask(m_studyDir, m_debugFrame, strFileNames);
				m_compressTask.addPropertyChangeListener(this);
				m_compressTask.execute();
			} catch (Exception ex) {
				m_debugFrame.append("Exception in compressing:" + Helper.throwable2String(ex));
			}
		}
		// save selected folder "last visited" in temp folder for further retrieval
		if (m_tempdir != null) {
			Helper.writeTextFile(m_tempdir + "/" + SAVED_DIR_FILENAME,
					m_studyDir);
		}
	}

	/**
	 * Shows the result card and starts a WaitTask whose completion, handled in propertyChange,
	 * shows the button card again.
	 */
	void done(String text) {
		m_resultPanel.setResult(text, null);
		m_mainPanel.show(this.getContentPane(), "RESULT");
		WaitTask w = new WaitTask(2000);
		w.addPropertyChangeListener(this);
		w.execute();
	}
}
