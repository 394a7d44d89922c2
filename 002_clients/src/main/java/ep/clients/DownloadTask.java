/*
 * Background worker that fetches a URL over HTTP into a new temporary file, reports percent
 * progress while copying, and returns that file as its result. The file name suffix comes from the
 * filename in the response's Content-Disposition header when there is one, otherwise from the last
 * path segment of the URL.
 */
package ep.clients;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.SwingWorker;

public class DownloadTask extends SwingWorker<File, Void> {
    String m_url;
    File m_dir;
    String m_prefix = null;
    public DownloadTask (String url, File outDir) {
        m_url = url;
        m_dir = outDir;
        m_prefix = null;
    }
    public DownloadTask (String url, File outDir, String prefix) {
        m_url = url;
        m_dir = outDir;
        m_prefix = prefix;
    }
    
    /** 
     * Extracts 'filename' portion from the Content-Disposition header
     * Return null if not available
     * Content-Disposition: [type]; filename=[ascii encoded filename]
     */
  
     String getNameFromContentDisposition(String cd) {
	String name;
	
	// Check if header is present
	if (cd == null)
	    return null;
	
	int index;

	// Find name parameter
	index = cd.indexOf("filename=");
	if (index == -1)
	    return null;



	try {
	    // Seek the end of the name parameter
	    int sideIndex = cd.indexOf(';', index);
	    // The value runs from just after the nine characters of "filename=" to the next semicolon
	    // or to the end; attachment; filename="scan.zip"; size=9 yields "scan.zip" once trimmed
	    // and unquoted.
	    if (sideIndex == -1)
		name = cd.substring(index + 9);
	    else
		name = cd.substring(index + 9, sideIndex);
	    name = name.trim();
	    // Only a value wrapped in matching quotes at both ends is unquoted; a lone quote character
	    // makes substring throw, and the catch turns that into a null result.
	    if (name.startsWith("\"") && name.endsWith("\"") )
		return name.substring(1, name.length()-1);
	    else if (name.startsWith("'") && name.endsWith("'") )
		return name.substring(1, name.length()-1);
	    else
		return name;
	} catch (Throwable t) {}
	
	return null;
    }

    protected File doInBackground() throws Exception {
        
        HttpURLConnection connection = (HttpURLConnection) new URL(m_url).openConnection();
        long contentLengthLong = connection.getContentLength();
        setProgress(0);
        
        // The InputStream represents the incoming file
        InputStream is = connection.getInputStream();

        String name = getNameFromContentDisposition(connection.getHeaderField("Content-Disposition"));
        if (name==null)
	{
		// Content-Disposition is not set, use the last segment of the URL
		int p = m_url.lastIndexOf('/');
		name = m_url.substring(p+1);		
	}
		
	String prefix = m_prefix;
	if (prefix==null) prefix = "temp";
	// With no directory given, the file goes to the system default temp directory; the name
	// becomes the suffix, so the created file keeps the server's extension.
	File file = File.createTempFile(prefix, name, m_dir);
	
        try (FileOutputStream fos = new FileOutputStream (file)) {
            byte[] bytes = new byte[16192];
            int length = 0;            
            long up_cnt = 0;
            while (0 <= (length = is.read(bytes))) {
                fos.write(bytes, 0, length);
                up_cnt += length;
                // A content length of -1 means the server sent none, so progress stays at 0;
                // otherwise 8096 of 32384 bytes reports 25.
                if (contentLengthLong!=-1) {
                    setProgress ((int)(100*up_cnt/contentLengthLong));
                }
            }
        } finally {
            is.close();
            connection.disconnect();
        }

        return file;
    }
}
