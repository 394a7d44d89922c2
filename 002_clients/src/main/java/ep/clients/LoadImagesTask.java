/*
 * Background SwingWorker that reads page images with JAI and returns them as an array. It reports
 * progress from 0 to 100 through setProgress and logs each step to the DebugFrame. In test mode it
 * reads two fixed JPEGs from the system temp directory. Otherwise it builds one file name per page
 * from the given name and extension. Any thrown failure, a page count of 0 or a name without an
 * underscore is logged and returns null instead of throwing.
 */
package ep.clients;

import com.sun.media.jai.codec.SeekableStream;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.swing.SwingWorker;

public class LoadImagesTask extends SwingWorker<PlanarImage[], Void> {
	DebugFrame m_debugFrame;
	/**
	 * Rewritten during the page loop, so after a run it holds the last page's base name.
	 */
	String m_filename;
	String m_fileext;
	int m_numPages;
	boolean m_isTest;

	public LoadImagesTask(DebugFrame debugFrame, boolean isTest,
			String filename, String fileext, int numPages) {
		this.m_debugFrame = debugFrame;
		m_isTest = isTest;
		m_filename = filename;
		m_fileext = fileext;
		m_numPages = numPages;
	}

	/*
	 * Main task. Executed in background thread.
	 */
	@Override
	protected PlanarImage[] doInBackground() throws Exception {
		setProgress(0);
		try {
			if (m_isTest) {
				String property = "java.io.tmpdir";
				String tempDir = System.getProperties().getProperty(property);
				m_debugFrame.append("tempdir:" + tempDir);
				PlanarImage image1 = null;
				PlanarImage image2 = null;
				image1 = JAI.create(
						"stream",
						SeekableStream.wrapInputStream(
								new BufferedInputStream(new FileInputStream(
										new java.io.File(tempDir, "eRadScanTest_0.jpg")), 1024),
								true));
				setProgress(50);
				m_debugFrame.append("image1 created, width:"
						+ image1.getWidth() + " height:" + image1.getHeight());
				image2 = JAI.create(
						"stream",
						SeekableStream.wrapInputStream(
								new BufferedInputStream(new FileInputStream(
										new java.io.File(tempDir, "eRadScanTest_1.jpg")), 1024),
								true));
				m_debugFrame.append("image2 created, width:"
						+ image2.getWidth() + " height:" + image2.getHeight());
				setProgress(100);
				m_debugFrame.append("load images finished");
				return new PlanarImage[] { image1, image2 };
			}
			// not test
			if (m_numPages == 0) {
				m_debugFrame.append("NUMBER of PAGES is 0 in loadimages!");
				return null;
			}
			ArrayList<PlanarImage> images = new ArrayList<PlanarImage>();
			PlanarImage image;
			for (int i = 0; i < m_numPages; i++) {
				int pos = m_filename.lastIndexOf("_");
				if (pos == -1) {
					m_debugFrame
							.append("EXCEPTION in load images: no _ in filename:"
									+ m_filename);
					return null;
				}
				// For filename scan_7, extension jpg and three pages, this yields scan_0.jpg,
				// scan_1.jpg and scan_2.jpg. The appended digits hold no underscore, so every pass
				// finds the same prefix.
				m_filename = m_filename.substring(0, pos + 1) + i;
				String tmp = m_filename + "." + m_fileext;
				image = JAI.create(
						"stream",
						SeekableStream.wrapInputStream(
								new BufferedInputStream(new FileInputStream(
										tmp), 1024), true));
				// Null images are skipped, so the array can be shorter than m_numPages.
				if (image != null) {
					images.add(image);
				}
				// This uses integer division, so with three pages progress goes 33, 66, 100.
				setProgress(100 * (i + 1) / m_numPages);
			}
			return images.toArray(new PlanarImage[0]);
		} catch (Throwable e) {
			m_debugFrame.append("EXCEPTION in load images:"
					+ Helper.throwable2String(e));
			return null;
		}
	}
}
