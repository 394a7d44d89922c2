package ep.clients;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingWorker;

/**
 * Zips the newline-separated files, given relative to m_folderName, into a temp file and returns
 * its absolute path.
 */
public class CompressTask extends SwingWorker<String, Void> {

	final static int BUFFER_SIZE = 4096;
	
	String m_folderName;
	String m_fileNames;

	DebugFrame m_debug;
	
	public CompressTask(String folderName, DebugFrame debug,
			String fileNames) {
		m_folderName = folderName;
		m_fileNames = fileNames;
		m_debug = debug;
	}

	protected String doInBackground() throws Exception {
		
		setProgress(0);
		
		File tmpFile = File.createTempFile("temp", null, null);
		// The archive lives only until the JVM exits.
		tmpFile.deleteOnExit();

		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(
				new FileOutputStream(tmpFile)));

		BufferedInputStream bis = null;
		byte[] b = new byte[BUFFER_SIZE];

		try {
			m_debug.append("Filenames: " + m_fileNames);

			String files[] = m_fileNames.split("\n");
		
			for (int i = 0; i < files.length; i++) {
				m_debug.append("Adding: " + files[i]);
				if (files[i] == null || files[i].length() == 0
						|| "\n".equals(files[i])) {
					m_debug.append("Skipping: " + files[i]);
					continue;
				}
			
				// find the real file name.
							String realFileName = m_folderName;
							// Each path segment is matched case-insensitively against the real
							// directory listing, building the name with the case found on disk. A
							// missing segment skips the file.
							StringTokenizer st = new StringTokenizer(files[i],
									"/\\");
							boolean found = false;
			
							while (st.hasMoreTokens()) {
								String toks = st.nextToken();
								String fileNs[] = (new File(realFileName)).list();
								found = false;
								if (fileNs != null) {
									for (int j = 0; j < fileNs.length; j++) {
										if (fileNs[j].toUpperCase().equals(
												toks.toUpperCase())) {
											realFileName += "/" + fileNs[j];
											found = true;
											break;
										}
									}
								}
								if (found == false)
									break;
							}
							if (found == false) {
								m_debug.append("not found!");
								continue;
							}
						
				m_debug.append("Real file name: " + realFileName);
				bis = new BufferedInputStream(new FileInputStream(
						realFileName), BUFFER_SIZE);
				// The entry name is the path below the folder, without the separating slash.
				String zippedFileName = realFileName.substring(m_folderName
						.length() + 1);
				ZipEntry zipEntry = new ZipEntry(zippedFileName);
				zos.putNextEntry(zipEntry);

				int bytesRead = 0;
				while ((bytesRead = bis.read(b, 0, BUFFER_SIZE)) != -1)
					zos.write(b, 0, bytesRead);

				zos.closeEntry();
				bis.close();
			
				// With 3 entries this reports 33, 66 and 100. Skipped entries still count toward
				// the total.
				setProgress(100 * (i+1) / files.length);

			}
		
			setProgress(100);
		
			zos.flush();
		} finally {
			zos.close();
			if (bis != null) {
				bis.close();
			}
		}

		return tmpFile.getAbsolutePath();
	}
}
