/*
 * Background worker that encodes each image as JPEG through JAI and writes it to its own file,
 * reporting progress per page. The part of the name after the last underscore is replaced by the
 * page index, so with base "eRadScanTest_0" and extension "jpg" it writes "eRadScanTest_0.jpg",
 * "eRadScanTest_1.jpg" and so on. It returns the page count on success, and 0 for no images, for a
 * name without an underscore or for any exception.
 */
package ep.clients;

import com.sun.media.jai.codec.JPEGEncodeParam;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.swing.SwingWorker;

/**
 * Swingworker for saving scanned images to JPEG files
 *
 */
public class SaveImagesTask extends SwingWorker<Integer,Void>
{
	DebugFrame m_debugFrame;
    PlanarImage[] m_images;
    String m_filename;
    String m_fileext;
    int m_numPages;

    public SaveImagesTask(DebugFrame _debugFrame,String _filename,String _fileext,PlanarImage[] _images)
    {
    	m_debugFrame=_debugFrame;
    	m_filename=_filename;
    	m_fileext=_fileext;
   		m_images=_images;
   		
   		// _images must not be null, since its length is read here.
   		m_numPages=m_images.length;
   	}

    /*
     * Main task. Executed in background thread.
     */
    @Override
    protected Integer doInBackground() throws Exception
    {
    	setProgress(0);
    	
    	try
    	{
	        if(m_numPages==0)
	        {
	            m_debugFrame.append("SaveImages: No images to upload!");
	            return 0;   		
	        }
	        
	        for(int i=0;i<m_numPages;i++)
	        {
	            int pos=m_filename.lastIndexOf("_");
	            if(pos==-1) 
	            {
	                m_debugFrame.append("SaveImages: no _ in filename:" + m_filename);
	                return 0;
	            }
	            // Rewrites the field on each page; the underscore is kept, so the next page finds
	            // it again.
	            m_filename=m_filename.substring(0,pos+1) + i;
	
	           ByteArrayOutputStream baos = new ByteArrayOutputStream();
	           JPEGEncodeParam encodeParam = new JPEGEncodeParam();
	           JAI.create("encode", m_images[i], baos, "JPEG", encodeParam);
	           byte buffer[] = new byte[4096];
	           int numberOfRead;
	           ByteArrayInputStream bais = new ByteArrayInputStream (baos.toByteArray());
	           File file = new File(m_filename + "." + m_fileext);
	           try (FileOutputStream fos = new FileOutputStream(file)) {
	               while ((numberOfRead = bais.read (buffer, 0, 4096)) != -1) 
	        	       fos.write (buffer, 0, numberOfRead);
		
	               fos.flush ();
	           }
	           bais.close();
	           
	       	   // Integer progress: three pages give 33, 66 and 100.
	       	   setProgress((100*(i+1)/m_numPages));
	        }
    	}
    	catch (Exception e) 
    	{
    		m_debugFrame.append("EXCEPTION in SaveImages:" + Helper.throwable2String(e));
            return 0;
    	}    	
        
    	return m_numPages;
    }
   
}
