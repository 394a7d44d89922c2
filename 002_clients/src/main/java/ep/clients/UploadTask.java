/*
 * Uploads a file as a multipart POST in a SwingWorker. Extra string fields come from either
 * parallel name/value lists or Properties. Redirects are followed by hand, up to ten, and the
 * whole body is posted again each time. Progress is reported as 0, 10, 90 and 100. The result is
 * the response body's text after a leading "FILE:", or null for any other body and for every
 * failure, because exceptions are caught instead of thrown.
 */
package ep.clients;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingWorker;

public class UploadTask extends SwingWorker<String,Void> {

	String m_url;
	
	String m_fileName;
	  
	DebugFrame m_debug;
	
	/**
	 * Each constructor fills only one of the two extra-field sources. The first constructor uses
	 * neither, so only the file is sent.
	 */
	Properties m_uploadParams;

	List<String> m_paramNames = null;
	
	List<String> m_paramValues = null;
	
	String m_fileParamName;

	public UploadTask(String url, String fileName, DebugFrame debug,String fileParamName) {
		m_url = url;
		m_fileName = fileName;
		m_debug = debug;
		m_fileParamName = fileParamName;
		m_uploadParams = null;
	}
	
	public UploadTask(String url, String fileName, DebugFrame debug,String fileParamName, List<String> paramNames,List<String> paramValues) {
		m_url = url;
		m_fileName = fileName;
		m_debug = debug;
		m_fileParamName = fileParamName;
		m_uploadParams = null;
		m_paramNames = paramNames;
		m_paramValues = paramValues;
	}

	public UploadTask(String url, String fileName, DebugFrame debug,String fileParamName, Properties uploadparams) {
		m_url = url;
		m_fileName = fileName;
		m_debug = debug;
		m_fileParamName = fileParamName;
		m_uploadParams = uploadparams;
	}

	/**
	 * establish connection
	 * 
	 * @param url
	 *            the server location
	 * @param reqProperties
	 *            request properties to set on the connection
	 * @return the connection
	 * @throws IOException
	 */
	private static URLConnection getConnection(URL url, Properties reqProperties)
			throws IOException {

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	
		if (reqProperties != null) {
			Enumeration<?> prop_names = reqProperties.propertyNames();
			while (prop_names.hasMoreElements()) {
				String prop_name = (String) prop_names.nextElement();
				conn.setRequestProperty(prop_name, reqProperties
						.getProperty(prop_name));
			}
		}
		return conn;
	}


	@Override
	protected String doInBackground() throws Exception {
		setProgress(0);
	    
		MultipartRequest mp_request = new MultipartRequest();
		mp_request.addParam(m_fileParamName, m_fileName, MultipartRequest.MP_FILE_PARAM);

		if (m_paramNames != null && m_paramValues != null) {
			// Entries past the shorter list are ignored, and pairs with a null member are skipped.
			// For example, three names and two values send two fields.
			int param_size = Math.min(m_paramNames.size(), m_paramValues.size());
			for (int i = 0; i < param_size; i++) {
				String pname = m_paramNames.get(i);
				String pvalue = m_paramValues.get(i);
				if (pname != null && pvalue != null) {
					mp_request.addParam(pname, pvalue, MultipartRequest.MP_STRING_PARAM);
					m_debug.append("multi param added, name:" + pname	+ " ,value:" + pvalue);
				}
			}
		}


		if (m_uploadParams != null) {
			// keys() walks only this table's own entries, not any defaults, in no fixed order.
			Enumeration<?> e = m_uploadParams.keys();
			while (e.hasMoreElements()) {
				String pname = (String) e.nextElement();
				String pvalue = m_uploadParams.getProperty(pname);
				mp_request.addParam(pname, pvalue, MultipartRequest.MP_STRING_PARAM);
				m_debug.append("param added:" + pname + " value:" + pvalue);
			}
		}
		
		setProgress(10);
		
		URL url = new URL(m_url);
		String response = "";

		int responseCode = 0;
		int maxRedirect = 10;
		int countRedirect = 0;
		HttpURLConnection conn = null;
		try {			
			// do post of multipart request
			Properties reqProperties = new Properties();
			reqProperties.setProperty("Content-Type", mp_request
					.getContentType());

			// The first pass always runs. Later passes run only while the last response was a 3xx.
			while (countRedirect < maxRedirect
					&& (countRedirect == 0 || responseCode / 100 == 3)) {
				String location = null;

				conn = (HttpURLConnection) getConnection(url,
						reqProperties);

				try {
					// set connection to POST with multipart header option
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					// Fixed-length streaming sends the body without buffering it, and it must be
					// set before the body is written. The bytes written must match
					// getBodyLength().
					conn.setFixedLengthStreamingMode(mp_request.getBodyLength());

					trackRequest(conn, mp_request);
					m_debug.append("Before 90");
					setProgress(90);
					m_debug.append("After 90");
					responseCode = conn.getResponseCode();
					location = conn.getHeaderField("Location");
					m_debug.append("Response code:" + responseCode);

				} catch (HttpRetryException ex) {
					m_debug.append("Uploading exception:" + Helper.throwable2String(ex));
					responseCode = ex.responseCode();
					location = ex.getLocation();
					m_debug.append("Response code:" + responseCode + " location:" + location);
				}

				if (responseCode / 100 == 3 && location != null) {
					conn.disconnect();
					if (location.startsWith("http://") || location.startsWith("https://"))
						url = new URL(location);
					else
						url = new URL(url, location);
					countRedirect++;
					m_debug.append("redirect:" + countRedirect);
				} else {
					break;
				}
			}

			// This is true only after ten redirects. The throw is caught below, so the caller gets
			// null.
			if (countRedirect >= maxRedirect) {
				throw new ProtocolException(
						"Server redirected too many times ("
								+ countRedirect + ")");
			}

			// A non-200 code is only logged. For error codes, getInputStream throws, and that path
			// also returns null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				m_debug.append("HTTP request returned "
						+ conn.getResponseCode() + " response code for "
						+ url);
			}

			InputStream inS = conn.getInputStream();
			byte[] tbuf = new byte[1024];
			int nbytes;
			m_debug.append("Response start");
			while ((nbytes = inS.read(tbuf)) > 0) {
				// ISO-8859-1 maps each byte to one char, so text split across 1024-byte reads is
				// still decoded correctly.
				response += new String(tbuf, 0, nbytes, "ISO-8859-1");
				m_debug.append("Response:" + response);
			}
			inS.close();
			m_debug.append("Response end");
			setProgress(100);
			conn.disconnect();

		}

		catch (Throwable t) {
			if (conn != null)
				conn.disconnect();
			m_debug.append("Bu - An exception has been caught while requesting " + url
					+ ": " + Helper.throwable2String(t));

			return null;
		}

		// For example, "  FILE:abc\n" returns "abc", while "ERROR" returns null.
		if (response != null) {
			response = response.trim();
			if (response.startsWith("FILE:"))
				response = response.substring(5);
			else
				response = null;
		}
		
		return response;
	}
	
    private static void trackRequest(HttpURLConnection uConn,
            MultipartRequest mpr) throws Exception {
        // write the multipart body to the post outputstream
        OutputStream os = uConn.getOutputStream();
        // Closing the stream completes the request body before the response is read.
        mpr.writeMultipartBodyTo(os);

        os.close();
    }
  
}
