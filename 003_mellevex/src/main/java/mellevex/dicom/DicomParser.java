package mellevex.dicom;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.StreamRedirecter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

// ---------------------------------------------------------------------------

/**
 * <code>DicomParser</code> takes a DICOM file name, it parses the DICOM file using the external herelo DICOM-parser and gives access 
 *	to the created DICOM dataset
 *
 */
public class DicomParser{
    // ---------------------------------------------------------------------------
   /**
    * Constructor
    * @param fileName DICOM file name
    */
    public DicomParser(String  fileName){
        m_fileName      = fileName;
        // Every parse call fills this same dataset object.
        m_dataset       = new DicomItem( true );   
        m_outputDir     = null;
    }
    // ---------------------------------------------------------------------------
   /**
    * parse the DICOM file
    *  
    * @param outputDir directory for the output file, or null
    * @return true if parsing was successful, otherwise false
    */
    public boolean parse( String outputDir ) throws java.io.IOException, InterruptedException {
        File    fileSrc         = new File( m_fileName );
        File    fileDest        = null;
        
        if( outputDir != null )
            fileDest        = new File( new File( outputDir ), fileSrc.getName() );  
            
        // Set even when null, so getOutputDirectory reflects the last call.
        m_outputDir     = outputDir;    
                        
        Vector<String>  exec    = new Vector<String> ();
        String[]        env     = new String[1];
        
        
        exec.add( IMEnvBase.getEnv("DCVIEWER_HOME")+"/herelo" );
        exec.add( "-e" );
        // "-d" when there is no output file; "-v" when the output path follows the input.
        exec.add( (fileDest == null ? "-d" : "-v") );
        exec.add( m_fileName );   // add Dicom input file
        
        if( fileDest != null )
            exec.add( fileDest.getAbsolutePath() );
             
        // A non-null env array replaces the child's whole environment, so herelo sees only CONF.
        env[0]  = "CONF="   + IMEnvBase.getEnv("CONF");

        IMEnv.debugLog( "DICOMPARSER: calling herelo" );
        
        BufferedReader  reader      = null;
        String          errorFile   = IMEnvBase.getEnv("TMP") + "/hereloerror.log";
        String          errorHeader = "---- "+ Helper.getTimeDate() + " ---- " + m_fileName +" ----";
        Process         procHerelo  = Runtime.getRuntime().exec( exec.toArray(new String[0]), env );  

        // Stderr is drained on its own thread into TMP/hereloerror.log, each run marked by a time
        // and file header.
        new StreamRedirecter( procHerelo.getErrorStream(),  errorFile, errorHeader ).start();
        
        boolean         bParsed     = false;

        try{
            reader  = new BufferedReader( new InputStreamReader ( procHerelo.getInputStream() ) );            
            bParsed = bParsed || m_dataset.read( reader );            
       
        }catch ( Throwable ex ){   
           if( reader != null )
                reader.close();
                
           procHerelo.destroy();
           throw new IOException( "Dicomparser.java, error at herelo: "+ Helper.throwable2String( ex ) );
        }
        
        if( reader != null )
            reader.close();
            
        // Waits only after stdout is read to its end, so herelo never stalls on a full output
        // pipe.
        int nErrorHerelo = procHerelo.waitFor();
        procHerelo.destroy();

        // Success needs both a dataset read and exit code 0.
        return bParsed && (nErrorHerelo == 0);
    }
    // ---------------------------------------------------------------------------
   /**
    * parse the DICOM file
    *  
    * @return true if parsing was successful, otherwise false
    */
    public boolean parse() throws java.io.IOException, InterruptedException {
        return parse( null );
    }
    // ---------------------------------------------------------------------------
   /**
    * get DICOM dataset
    * 
    * @return dataset produced by parsing the DICOM file
    */
    public DicomItem getDataset(){
        return m_dataset;
    }
    // ---------------------------------------------------------------------------
   /**
    * get DICOM file name
    * 
    * @return DICOM file name
    */
    public String getFileName(){
        return m_fileName;
    }
    // ---------------------------------------------------------------------------
   /**
    * get output dir name
    * 
    * @return output dir name
    */
    public String getOutputDirectory(){
        return m_outputDir;
    }
    // ---------------------------------------------------------------------------
    String      m_fileName;
    String      m_outputDir;
    DicomItem   m_dataset;
}

// ---------------------------------------------------------------------------
