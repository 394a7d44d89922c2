/*
 * Sleeps on a background SwingWorker thread for the given milliseconds, then finishes with null.
 */
package ep.clients;

import javax.swing.SwingWorker;

public class WaitTask extends SwingWorker<String, Void> {
	
	long m_millis;
	
	public WaitTask(long millis) {
		m_millis = millis;
	}

	@Override
	protected String doInBackground() throws Exception {
		Thread.sleep(m_millis);
		return null;
	}

}
