/*
 * Background worker that unpacks every entry of a zip file into a target directory and keeps a
 * text log of its steps, which getDebug returns. It returns false if the archive cannot be opened,
 * or if any entry fails to extract or would land outside the target directory, and true otherwise.
 * Progress is reported as the share of entries handled.
 */
package ep.clients;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.SwingWorker;

public class ExtractTask extends SwingWorker<Boolean, Void> {
    File m_contentFile;
    File m_targetDir;
    StringBuilder m_debug;
    ExtractTask (File contentFile, File targetDir) {
        m_contentFile = contentFile;
        m_targetDir = targetDir;
        m_debug = new StringBuilder();
    }
     
    public String getDebug() {
        return m_debug.toString();
    }
   
    final static int  BUFFER_SIZE = 4096;
    
    protected Boolean doInBackground() throws Exception {
        boolean hadErrors = false;
        
        File file = null;
        ZipFile zipFile = null;
        
        m_debug.append("Opening zip file " + m_contentFile.getAbsolutePath() + "\n");
        try {
            zipFile = new ZipFile (m_contentFile);
        }
        catch (Exception x)
        {
            m_debug.append("  EXCEPTION: " + x.toString() + "\n");
            return new Boolean(false);
        }
        
      
        // Entries are counted first so progress can be a percentage; with zero entries the loop
        // body never runs and no division happens.
        int num_entries = zipFile.size();
        int cnt = 0;
        setProgress(0);
        
        try {
            for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();) {
                ZipEntry entry= e.nextElement();
                m_debug.append(" Extracting " + entry.getName() + "\n");
                if (entry.isDirectory())
                {
                    m_debug.append("   Directory " + entry.getName() + "\n");
                    // Directories are counted but not created here; the parent folders of each
                    // file are made just before that file is written.
                    cnt++;
                    continue;
                }
                
                file = new File (m_targetDir, entry.getName());
                // an entry may only land inside the target directory
                if (!file.toPath().normalize().startsWith(m_targetDir.toPath().normalize())) {
                    m_debug.append("   Outside the target directory: " + entry.getName() + "\n");
                    hadErrors = true;
                    cnt++;
                    continue;
                }
                file.getParentFile().mkdirs();
            
                try (OutputStream os = new FileOutputStream(file);
                     InputStream is = zipFile.getInputStream(entry)) {
                
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int length = 0;
                    while ((length = is.read(buffer, 0, BUFFER_SIZE)) > -1) {
                        os.write(buffer, 0, length);
                    }
                } catch (Exception ex) {
                    m_debug.append("Error extracting " + entry.getName() + " from content file\n");
                    hadErrors = true;
                }
                cnt++;
                // After the third of four entries this reports 75; the final setProgress(100)
                // below covers archives whose last entries are directories.
                setProgress(100*cnt/num_entries);
            }
        } finally {
            zipFile.close();
        }
        setProgress(100);
        return new Boolean(!hadErrors);
    }
}
