/*
 * Applet that downloads the file named by its parameters and then, depending on the mode, opens it
 * with the desktop, saves it where the user chooses, or extracts it as a zip into a chosen
 * directory. Pressing start shows the progress card and runs the download, plus a file chooser
 * task for SAVE or EXTRACT, side by side on a two-thread pool. Each task's completion arrives
 * through propertyChange, sets its finished flag and calls checkAndStartExtract, which acts only
 * once everything it needs is done. The outcome is shown on a result card, and a page JavaScript
 * function is called after a successful finish.
 */
package ep.clients;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EtchedBorder;

public class FileDownloader extends JApplet implements PropertyChangeListener, ActionListener {
    
    private static final long serialVersionUID = -512311102808769746L;
    DebugFrame m_debugFrame;
    ButtonPanel m_buttonPanel;    
    ProgressPanel m_progressPanel;
    ResultPanel m_resultPanel;
    CardLayout m_mainPanel;
    DownloadTask m_downloadTask;
    FileSelectorTask m_fileSelectorTask;
    ExtractTask m_extractTask;
    
    String m_url;
    String m_fileName;
    String m_label;
    String m_buttonUrl;
    String m_doneCallBack;
    
    /**
     * Chosen once in init from the mode parameter; it switches to SAVE only when opening fails and
     * the Save button runs.
     */
    Mode m_mode;
    
    File m_tempFile;
    File m_targetFile;

    /**
     * Completion flags read by checkAndStartExtract; the task callbacks set them, and only the
     * restart command clears them.
     */
    boolean m_isFileSelectionFinished;
    boolean m_isDownloadFinished;
    boolean m_isExtractFinished;
    
    boolean m_debug;
    
    /**
     * Two threads, so the download and the file chooser task can run at the same time.
     */
    ScheduledThreadPoolExecutor m_threadPool;
        
    enum Mode { OPEN, SAVE, EXTRACT };
    
    public String getAppletInfo() {
        return "Sample PACS FileDownloader v1.0\n";
    }

    public String[][] getParameterInfo() {
        String[][] info = {
                {"fileurl", "string", "URL to the file to be downloaded"},
                {"filename", "string", "Name of the file to be downloaded"},
                {"mode", "string", "Save mode: SAVE, EXTRACT, OPEN" },
                {"stlabel", "string", "Label for the start button"},
                {"buttonurl", "string", "URL to the button image"},
                {"donecallback", "string", "name of the js function to be called when download completes"},
                {"debug", "string", "Debug mode: show debug info in debug frame"}
        };
        return info;
    }
    
    public void init() {
        m_threadPool = new ScheduledThreadPoolExecutor(2);
        m_url = getParameter ("fileurl");
        m_fileName = getParameter ("filename");
        String m = getParameter ("mode");
        // A missing or unrecognised mode value falls back to OPEN.
        if ("SAVE".equals(m))
            m_mode = Mode.SAVE;
        else if ("EXTRACT".equals(m))
            m_mode = Mode.EXTRACT;
        else
            m_mode = Mode.OPEN;
        m_label = getParameter ("stlabel");
        if (null==m_label) m_label = "Start";
        m_buttonUrl = getParameter ("buttonurl");
        m_doneCallBack = getParameter("donecallback");
        
        m_debug = "true".equals(getParameter("debug"));        

          try {
              // The components are built on the Swing event thread and init waits for that to
              // finish; a failure there is only printed to standard error.
              SwingUtilities.invokeAndWait(new Runnable() {
                  public void run() {
                      try {
                          createGUI();
                      } catch (MalformedURLException e) {
                          e.printStackTrace();
                      }
                  }
              }
              );
          } catch (Exception e) {
              System.err.println("createGUI didn't successfully complete");
              System.err.println(Helper.throwable2String(e));
          }
    }
    
    public void stop() {}
    
    // the worker threads of the download and the file selection end with the applet
    public void destroy() {
        m_threadPool.shutdownNow();
    }
    
     void createGUI()  throws MalformedURLException  {
        // Page colors are used when the map has them; otherwise the background is cyan and the
        // foreground blue.
        Map<String, Color> colors = Helper.getPageColors(this, null);
        Color bgColor = colors.get("bgcolor");
        Color fgColor = colors.get("fgcolor");
        if (null==bgColor) bgColor = Color.CYAN;
        if (null==fgColor) fgColor = Color.BLUE;
        
         // Three cards share the applet: BUTTON shows first because it is added first, PROGRESS
         // shows while the tasks run, and RESULT shows at the end.
         m_mainPanel = new CardLayout();  
         this.setLayout(m_mainPanel);                                               
        JComponent cp = (JComponent)getContentPane();     
        cp.setBackground(bgColor);
        cp.setForeground(fgColor);
        
        cp.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
        
        JButton buttonStart;
        if (null==m_buttonUrl)
            buttonStart = new JButton(m_label);
        else
            buttonStart = new JButton(new ImageIcon(new URL(m_buttonUrl)));
        buttonStart.addActionListener(this);
        // This action command sends clicks to the start branch of actionPerformed.
        buttonStart.setActionCommand("start");
        buttonStart.setAlignmentX(JButton.CENTER_ALIGNMENT);
        if (null!=m_buttonUrl) {
            buttonStart.setOpaque(true);
            buttonStart.setBackground(bgColor);
        }
        buttonStart.setBorderPainted(false);
        
        add(new ButtonPanel(buttonStart), "BUTTON");
        
        m_progressPanel = new ProgressPanel ("Progress panel", 0, 100);
        m_progressPanel.setBackground(bgColor);
        m_progressPanel.setForeground(fgColor);
        add(m_progressPanel, "PROGRESS");
        
        m_resultPanel = new ResultPanel ();
        m_resultPanel.setBackground(bgColor);
        m_resultPanel.setForeground(fgColor);
        add(m_resultPanel, "RESULT");

        // The debug frame is always built so that append calls work, but it is shown only when the
        // debug parameter is "true" or the Details button is used.
        m_debugFrame = new DebugFrame();
        if (m_debug)
            m_debugFrame.setVisible(true);
        m_debugFrame.append ("Initialized");
        m_debugFrame.append ("Button: " + m_buttonUrl);
    }
    
  
    
    /**
     * Invoked when one of the applet's buttons is pressed.
     */
    public void actionPerformed(final ActionEvent evt) {
        String cmd = evt.getActionCommand();
        // Restart clears the previous run's flags and files, then falls through to the start
        // handling below.
        if ("restart".equals(cmd)) {
            m_debugFrame.append("Restart button has been clicked");
            m_isFileSelectionFinished = false;
            m_isDownloadFinished = false;
            m_isExtractFinished = false;
            m_tempFile = null;
            m_targetFile = null;
            cmd = "start";
        }     
        
        if ("start".equals(cmd)) {
            m_debugFrame.append("Start button has been clicked");
            m_mainPanel.show(getContentPane(), "PROGRESS");
            // In OPEN mode this block creates no chooser task, which later lets
            // checkAndStartExtract take its open branch.
            if (m_mode==Mode.SAVE) {
                m_fileSelectorTask = new FileSelectorTask(JFileChooser.FILES_ONLY, 
                        m_fileName, null, null, null);
            }
            else if (m_mode==Mode.EXTRACT) {
                m_fileSelectorTask = new FileSelectorTask(JFileChooser.DIRECTORIES_ONLY, 
                        null, "Extract DICOM Media files to", "Extract", 
                        "Extract DICOM Media files to the selected directory");
            }
            if (null!=m_fileSelectorTask)   {       
                m_fileSelectorTask.addPropertyChangeListener(this);
                m_threadPool.execute(m_fileSelectorTask);
                m_debugFrame.append ("File Selector Task started");
            }
            
            m_progressPanel.setLabel("Downloading ...");
            // A null directory puts the download into the system temp directory.
            m_downloadTask = new DownloadTask(m_url, null);
            m_downloadTask.addPropertyChangeListener(this);
            m_threadPool.execute(m_downloadTask);
            m_debugFrame.append ("Download Task started");
        }
        
        // Save reuses the download that already finished: only the file chooser runs, and because
        // m_isDownloadFinished is still true, its completion goes straight to the move.
        if ("save".equals(cmd)) {
            m_mode = Mode.SAVE;
            m_fileSelectorTask = new FileSelectorTask(JFileChooser.FILES_ONLY, 
                    m_fileName, "Save ISO file", null, "Save the downloaded ISO file");
            m_fileSelectorTask.addPropertyChangeListener(this);
            m_threadPool.execute(m_fileSelectorTask);
            m_debugFrame.append ("File Selector Task has been started for save");
        }
        else if ("details".equals(cmd)) {
            // The Details button turns itself into a Hide details button and back, showing or
            // hiding the debug frame.
            m_debugFrame.setVisible(true);
            JButton dbg = (JButton)evt.getSource();
            dbg.setActionCommand("hide");
            dbg.setText("Hide details");
        }
        else if ("hide".equals(cmd)) {
            m_debugFrame.setVisible(false);
            JButton dbg = (JButton)evt.getSource();
            dbg.setActionCommand("details");
            dbg.setText("Details");
        }
    }
        
    void onDownloadTaskCompleted() throws InterruptedException, ExecutionException, IOException  {
        m_debugFrame.append("Download finished");
        // a download canceled with the file selection has no file
        m_tempFile = m_downloadTask.isCancelled() ? null : m_downloadTask.get();
        // The download is marked done even when it was canceled, so checkAndStartExtract can reach
        // the Canceled result.
        m_isDownloadFinished = true;                    
        checkAndStartExtract(); 
    }
    
    void onFileSelectorTaskCompleted() throws InterruptedException, ExecutionException, IOException {
        m_targetFile  = m_fileSelectorTask.get();
        m_isFileSelectionFinished = true;
        // A null result means the chooser was closed without a choice; a download still running is
        // then interrupted, and its completion leads to the Canceled result.
        if (null==m_targetFile) {
            m_debugFrame.append("File selection canceled");
            if (null!=m_downloadTask && !m_downloadTask.isDone()) {
                m_debugFrame.append("Cancel Download Task");
                m_downloadTask.cancel(true);
            }
        }
        else
            m_debugFrame.append("File selected: " + m_targetFile.getAbsolutePath());
        checkAndStartExtract();
    }
    
    void checkAndStartExtract() throws InterruptedException, ExecutionException, IOException
    {
        m_debugFrame.append("checkAndStartExtract: " + m_isDownloadFinished + " | " + 
                m_isFileSelectionFinished + " " + m_mode);
        
        // Nothing happens until both tasks are done, and whichever finishes second triggers the
        // work; if the download finishes first, its call only logs that it is waiting, and the
        // chooser's completion then runs this branch.
        if (m_isDownloadFinished && m_isFileSelectionFinished) {
            // Operation canceled
            if (null==m_targetFile) {
                m_debugFrame.append("No directory was selected");
                JButton restartButton = new JButton("Restart");                  
                restartButton.addActionListener(this);
                restartButton.setActionCommand("restart");
                restartButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
                done("Canceled", new JButton[]{restartButton}, false);  
                // As in onDownloadTaskCompleted, a canceled download is mapped to null because get
                // would throw for it; any downloaded file is removed when the JVM exits.
                m_tempFile = m_downloadTask.isCancelled() ? null : m_downloadTask.get();
                if (null!=m_tempFile)
                    m_tempFile.deleteOnExit();
                return;
            }
            if (Mode.EXTRACT==m_mode) {
                // m_fileName only labels the progress; the extraction reads the temp file.
                m_debugFrame.append("Mode: EXTRACT");
                m_progressPanel.setLabel("Extracting " + m_fileName);
                m_progressPanel.setProgress(0);
                m_extractTask = new ExtractTask(m_tempFile, m_targetFile);
                m_extractTask.addPropertyChangeListener(this);
                // Extraction runs on SwingWorker's own executor rather than the applet pool; its
                // completion comes back through propertyChange.
                m_extractTask.execute();
                m_debugFrame.append("Extract Task started");
            }
            else if (Mode.SAVE==m_mode) {
                m_debugFrame.append("Mode: SAVE");
                // a move, as a rename fails across drives
                Files.move(m_tempFile.toPath(), m_targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                m_debugFrame.append("Save DONE");
                // The move leaves no temporary file to clean up, so only the result is shown.
                done("Saved", null, true);
            }
            else {
                m_debugFrame.append("Mode: ???");
            }
        }
        else if (null==m_fileSelectorTask) {
            // No chooser task means OPEN mode, where the download alone decides; this branch is
            // reached from the download's completion.
            if (Mode.OPEN==m_mode) {
                m_debugFrame.append("Opening "+m_fileName);
                try {
                    Desktop.getDesktop().open(m_tempFile);
                }
                catch (IOException eio) {
                    m_debugFrame.append("EXCEPTION: " +eio.toString()); 
                    m_debugFrame.append(Helper.throwable2String(eio));
                    // Fallback to shell execute method
                    m_debugFrame.append("Trying shell execute");
                    try {
                        Runtime rt = Runtime.getRuntime();
                        // If the desktop open fails, the rundll32 shell execute command is tried
                        // with the quoted path.
                        rt.exec( "rundll32 SHELL32.DLL,ShellExec_RunDLL \"" + 
                                m_tempFile.getAbsolutePath() + "\"");
                    }
                    catch (Exception ex) {
                        m_debugFrame.append("EXCEPTION: " +ex.toString());
                        m_debugFrame.append(Helper.throwable2String(ex));
                        JButton saveButton = new JButton("Save");                           
                        saveButton.addActionListener(this);
                        saveButton.setActionCommand("save");
                        saveButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
                        // When both openers fail, the user is offered Save, and doClick starts
                        // that save right away.
                        done("Save " + m_fileName, new JButton[]{saveButton}, false);
                        saveButton.doClick();
                        return;
                    }
                }
                // The opened file stays in place until the JVM exits.
                m_tempFile.deleteOnExit();
                done("Opening " + m_fileName, null, true);
            }
        }
        else {
            if (!m_isDownloadFinished)
                m_debugFrame.append ("Waiting for download task");
            if (!m_isFileSelectionFinished)
                m_debugFrame.append ("Waiting for File Selection task");
        }
    }

    void onExtractTaskCompleted() throws InterruptedException, ExecutionException {
        m_debugFrame.append("Extracting " + m_fileName + " finished");
        Boolean extractOk = m_extractTask.get();
        // The downloaded archive is removed right after extraction, whatever the outcome.
        m_tempFile.delete();            
        if (extractOk) {
            done("Completed", null, true);
        }
        else { 
            JButton details = new JButton("Details");                       
            details.addActionListener(this);
            details.setActionCommand("details");
            details.setAlignmentX(JButton.CENTER_ALIGNMENT);
            m_debugFrame.append("Extract error:\n" + m_extractTask.getDebug());
            done("Extracting " + m_fileName + " FAILED", 
                    new JButton[]{details}, false);                 
        }
    }
    
    /**
     * Switches to the RESULT card with the status and any extra buttons; buttons may be null.
     */
    void done(String status, JButton[] buttons, boolean successful) {
        m_resultPanel.setResult(status, buttons); 
        m_mainPanel.show(getContentPane(), "RESULT");
        // The page callback runs only for successful outcomes and only when a donecallback
        // parameter was given.
        if (successful && m_doneCallBack!=null)
            Helper.callJSFunc(this, m_doneCallBack, null); 
    }
 
    
    /**
     * Invoked when a task's progress or state property changes.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        m_debugFrame.append("Property Changed: " + evt.getPropertyName());
        // Progress events from all three tasks move the same progress bar.
        if ("progress" == evt.getPropertyName()) {
            int progress = (Integer) evt.getNewValue();                
            m_debugFrame.append("    Progress: " + progress);
            m_progressPanel.setProgress(progress);                
        } 
        else if ("state" == evt.getPropertyName()) {
            // Only the change to DONE matters; the other state values are ignored.
            if (SwingWorker.StateValue.DONE!=((SwingWorker.StateValue)evt.getNewValue()))
                return;
            Object src = evt.getSource();                   
            try {
                if (src instanceof DownloadTask) {
                    m_debugFrame.append ("Download Task finished");
                    onDownloadTaskCompleted();
                }
                else if (src instanceof FileSelectorTask) {
                    m_debugFrame.append ("Download Task finished");
                    onFileSelectorTaskCompleted();
                }
                else if (src instanceof ExtractTask) {
                    m_debugFrame.append ("Extract Task finished");
                    onExtractTaskCompleted();
                }
            } catch (Exception ex) {
                // Any exception from a completion handler, including the ExecutionException that
                // get throws for a failed task, ends the run with an ERROR result and a Details
                // button.
                m_debugFrame.append("EXCEPTION: " +ex.toString());    
                m_debugFrame.append(Helper.throwable2String(ex));
                JButton details = new JButton("Details");                       
                details.addActionListener(this);
                details.setActionCommand("details");
                details.setAlignmentX(JButton.CENTER_ALIGNMENT);
                done("ERROR", new JButton[]{details}, false);
                return;
            }  
        }
    }    

}
