/*
 * Background worker that runs one scan. It shows or hides the scanner interface as asked, starts
 * the scan, polls the status each second until idle and then reads the page count. It returns a
 * ScanResult naming "eRadScanTest_0" in the system temp directory with extension "jpg"; the "_0"
 * suffix is what SaveImagesTask replaces with each page index.
 */
package ep.clients;

import javax.swing.SwingWorker;

/**
 * Swingworker for calling and maintaining scan task
 *
 */
public class ScanTask extends SwingWorker<ScanResult,Void>
{
	boolean m_interfaceVisible;
	DebugFrame m_debugFrame;

    public ScanTask(boolean _interfaceVisible,DebugFrame _debugFrame) 
    {
   		m_interfaceVisible=_interfaceVisible;
    	m_debugFrame=_debugFrame;
   	}

    /*
     * Main task. Executed in background thread.
     */
    @Override
    protected ScanResult doInBackground() throws Exception
    {
    	setProgress(0);

        if(m_interfaceVisible)
        {
        	m_debugFrame.append("interface visible");
            ScannerInterface.showInterface();
        }
        else
        {
        	m_debugFrame.append("interface NOT visible");
            ScannerInterface.hideInterface();
        }

        ScannerInterface.scanStart();
        m_debugFrame.append("scan start ok");

        int status;
        // Progress jumps to 10 once the scan has started and to 100 when the scanner is idle, with
        // nothing in between.
        setProgress(10);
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
        m_debugFrame.append("scan finished");
        

        int numPages=ScannerInterface.getNumOfPages();
        m_debugFrame.append("Number of pages:" + numPages);
        
        //get tempdir from System
        String tmp = System.getProperties().getProperty("java.io.tmpdir");
        
        m_debugFrame.append("tempdir:"+tmp);
        
        String filename=new java.io.File(tmp,"eRadScanTest_0").getPath();
       	 
        return new ScanResult(filename,"jpg",numPages);
    }
    
 
}
