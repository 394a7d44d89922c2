/*
 * Background worker that opens the scanner defaults dialog through ScannerInterface. It then polls
 * the status once per second, logging each value, until the scanner reports idle.
 */
package ep.clients;

import javax.swing.SwingWorker;

/**
 * Swingworker for calling and maintaining settings dialog
 *
 */
public class ScanDefaultsTask extends SwingWorker<String,Void>{
	DebugFrame m_debugFrame;

    public ScanDefaultsTask(DebugFrame _debugFrame) 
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

    	ScannerInterface.defaultsDlg();
    	int status;
        // There is no timeout; the loop ends only on idle status or when the sleep is interrupted.
        for(;;)
        {
        	Thread.sleep(1000);
        	status=ScannerInterface.getStatus();
        	m_debugFrame.append("Status:" + status);
        	
        	if(status==ScannerInterface.ERAD_STATUS_IDLE)
        	{
        		break;
        	}
        }
        setProgress(100);
        m_debugFrame.append("scan defaults finished");
        
    	return null;
    }
    
 
}
