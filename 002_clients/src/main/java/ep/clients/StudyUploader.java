/*
 * Runs an applet that compresses a study directory and then uploads the result. init reads the
 * page parameters and, on the event thread, builds a card layout with a progress card and a result
 * card before starting a CompressTask. The applet listens to both the compress task and the upload
 * task and tells them apart by event source. When compression is done, it starts an UploadTask
 * with its result as the file name. When the upload is done, the browser goes to the redirect
 * page. Any failure in either step shows the ERROR result card.
 */
package ep.clients;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.LineBorder;

public class StudyUploader extends JApplet implements     PropertyChangeListener, ActionListener  {

	private static final long serialVersionUID = 558557289190196466L;
    DebugFrame m_debugFrame;
    ProgressPanel m_progressPanel;
    ResultPanel m_resultPanel;
    /**
     * Switches the content pane between the "PROGRESS" and "RESULT" cards.
     */
    CardLayout m_mainPanel;
    
    boolean m_debug;
    String m_uploadURL;
    String m_redirectURL;
    CompressTask m_compressTask = null;
    UploadTask m_uploadTask = null;
    String m_studyDir;
    String m_context;
    /**
     * URL-decoded list of files, which is passed to compression after a leading "DICOMDIR" line.
     */
    String m_fileNames;
    /**
     * Semicolon-separated study UIDs. It stays null when the "studyuids" parameter is absent, and
     * then no cGr parameters are sent.
     */
    String m_studyuids = null;
    String m_targethub;
    
	@Override
	public void init() {
		m_studyDir = this.getParameter("studydir");
		
		String dstr = getParameter("debug");
		m_debug = false;
		// Debug mode turns on only for the exact value "true". A missing value or any other value
		// leaves it off.
		if(dstr != null && dstr.equals("true")) {
			m_debug = true;
		}
		
		m_uploadURL = getParameter("uploadurl");
		m_redirectURL = getParameter("redirecturl");
		m_context = getParameter("context");
		m_fileNames = Helper.URLDecode(getParameter("filenames"));
		if(getParameter("studyuids") != null) {
			m_studyuids = Helper.URLDecode(getParameter("studyuids"));
		}
		m_targethub = getParameter("targethub");

		// fork more work to the event dispatcher thread.
		try {
            // invokeAndWait blocks init until the Swing components exist and compression has
            // started. Any exception is only printed to the console, and the applet keeps whatever
            // UI was built.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                	compressAndUpload();
                }
            });
        } catch (Exception e) {
        	// just throw a debug message on the console
        	System.err.println("compressAndUpload didn't successfully complete");
        }
		
	}
	
	@Override
	public void stop() {
	}
	
	void compressAndUpload() {
		m_mainPanel = new CardLayout();
		getContentPane().setLayout(m_mainPanel);

        // Create and set up the content pane.
        this.getRootPane().setBorder(new LineBorder(Color.BLACK, 1));
 
        // The bar range 0..100 matches SwingWorker's progress range. The progress card is added
        // first, so the CardLayout shows it at start.
        m_progressPanel = new ProgressPanel("Compressing",0,100);
        this.add(m_progressPanel, "PROGRESS");

        m_resultPanel = new ResultPanel();
        this.add(m_resultPanel, "RESULT");
        
    	// The frame is always created, because every step logs to it. It is only made visible in
    	// debug mode.
    	m_debugFrame = new DebugFrame();
        if(m_debug) {
        	m_debugFrame.setVisible(true);
        }
        
        // start working here
        m_debugFrame.append("Initialized");
        m_debugFrame.append("Study dir:" + m_studyDir);
        m_debugFrame.append("context:" + m_context);

        m_debugFrame.append("Compression started");
        
        try {
            m_compressTask = new CompressTask(m_studyDir, m_debugFrame,"DICOMDIR\n" + m_fileNames);
            // The listener is attached before execute(), so that no progress or state event is
            // missed.
            m_compressTask.addPropertyChangeListener(this);
            m_compressTask.execute();
        } catch(Exception e) {
        	m_debugFrame.append("Exception in compressing:" + Helper.throwable2String(e));
        }
        
	}
	
	/**
	 * Both tasks report here on the event thread. "progress" events drive one shared bar for both
	 * phases. "state" events act only on DONE.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		
		m_debugFrame.append("Property Changed: " + evt.getPropertyName());
		
        if ("progress" == evt.getPropertyName()) {
            int progress = (Integer) evt.getNewValue();
            m_debugFrame.append("    Progress: " + progress);
            m_progressPanel.setProgress(progress);
        } else if("state" == evt.getPropertyName()) {
        	if((SwingWorker.StateValue)evt.getNewValue() != SwingWorker.StateValue.DONE) {
        		return;
        	}
        	Object source = evt.getSource();
        	try {	          	
	        	if(source instanceof CompressTask) {
	        		m_debugFrame.append("compress task finished");
	        		// get() rethrows a failure of the compression. The catch below turns it into
	        		// the ERROR card.
	        		String localTempName = m_compressTask.get();
	        		m_debugFrame.append("Local temp file name:" + localTempName);
	        		
                    // And finally uploading
                    ArrayList<String> pnames = new ArrayList<String>();
                    ArrayList<String> pvalues = new ArrayList<String>();
                    if(m_targethub != null && !"".equals(m_targethub)) {
                    	pnames.add("cTargetHUB");pvalues.add(m_targethub);
                    }
                    if(m_studyuids != null) {
                    	m_debugFrame.append("StudyUIDS"+m_studyuids);
                    	// StringTokenizer skips empty tokens, so "a;;b" yields two cGr values, not
                    	// three.
                    	StringTokenizer st = new StringTokenizer(m_studyuids,";");
                    	while(st.hasMoreTokens()) {
                    		String objectUid = st.nextToken();
                        	pnames.add("cGr");pvalues.add(objectUid);
                    	}
                    }
                    m_uploadTask = new UploadTask(m_uploadURL, localTempName, m_debugFrame, "cFile",pnames,pvalues);
                    m_uploadTask.addPropertyChangeListener(this);
                    m_uploadTask.execute();
                    m_debugFrame.append("Upload Task started");
                    m_progressPanel.setLabel("Uploading");
	        	} 
	        	else if(source instanceof UploadTask) {
	        		m_debugFrame.append("upload task finished");
	        		// A null result is only logged. The redirect below happens whatever the upload
	        		// returned.
	        		String tempFileName = m_uploadTask.get();
	        		if(tempFileName != null) {
	        			m_debugFrame.append("temp file name:" + tempFileName);
	        		}
	        		
	        		else {
	        			m_debugFrame.append("tempFileName is null after uploading!");
	        		}
	        		
	             	// and hand over to redirect url
                    getAppletContext().showDocument(new URL(m_redirectURL + "&cContext=" + m_context));
	        	}
        	}
        	catch(Exception e) {
        		
        		m_debugFrame.append("EXCEPTION: " + e.toString());
        		m_resultPanel.setResult("ERROR", null);
        		m_mainPanel.show(getContentPane(), "RESULT");
        	}
        }
	}

	public void actionPerformed(ActionEvent e) {
		
	}
}
