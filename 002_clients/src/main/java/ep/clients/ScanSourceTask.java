package ep.clients;

import javax.swing.SwingWorker;

/**
 * Swingworker for calling and maintaining scan source selection dialog
 *
 */
public class ScanSourceTask extends SwingWorker<String,Void>{
	DebugFrame m_debugFrame;

    public ScanSourceTask(DebugFrame _debugFrame) 
    {
    	m_debugFrame=_debugFrame;
   	}

    /*
     * Main task. Executed in background thread.
     */
    @Override
    protected String doInBackground() throws Exception
    {
    	setProgress(0);

    	// Progress jumps from 0 to 100 with no steps between. The result is always null.
    	ScannerInterface.sourceDlg();
        setProgress(100);
        m_debugFrame.append("scan source finished");
    	return null;
    }
    
 
}
