/*
 * Builds a multipart/form-data body from an ordered list of parts, each preceded by a boundary
 * line, with a closing boundary that ends in two dashes. The body is either streamed by
 * writeMultipartBodyTo or assembled by getMultipartBody into an array sized from getBodyLength.
 * getContentType gives the matching header value, so a setBoundary call must come before both.
 */
package ep.clients;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

public class MultipartRequest {

	public static final int MP_STRING_PARAM = 0;
	public static final int MP_FILE_PARAM = 1;
	private static final String CRLF = "\r\n";
	
	String m_boundary;
	Vector<MultiParam> m_params = new Vector<MultiParam>();	
	
	/**
	 * The boundary is the first five digits of the current millis, then 20 random numbers, then
	 * the remaining digits. n runs 0 to 53: n=3 appends 51, n=12 appends 99 and n=40 appends 71.
	 */
	private static String generateBoundary() {
		Random rand = new Random();
		String sysTime = String.valueOf(System.currentTimeMillis());		
		String boundary = sysTime.substring(0, 5);
		for(int i = 0; i < 20; ++i) {
			int n = rand.nextInt(54);
			// the sums are ints, so their decimal values are appended
			if(n < 10)
				boundary += ('0' + n);
			else if(n < 34)
				boundary += ('a' + n - 10);
			else
				boundary += ('A' + n - 34);
		}
		boundary += sysTime.substring(5);		
		return boundary;
	}
	
	public MultipartRequest() {
		m_boundary = generateBoundary();
	}
	
	public void setBoundary(String boundary) {
		m_boundary = boundary;
	}
	
	public void addParam(String name, String value, int type) {
		MultiParam param = new MultiParam(name, value, type);
		m_params.add(param);
	}

	/**
	 * Updates the value of every part that matches both name and type. A part with the same name
	 * but a different type does not match, so a new part is added.
	 */
	public void addOrReplaceParam(String paramName, String paramValue, int paramType) {
		boolean found = false;		
		for (int i = 0; i < m_params.size(); i++) {
			final MultiParam mp = m_params.get(i);
			if (paramName.equals(mp.m_paramName) && paramType == mp.m_paramType) {
				mp.m_paramValue = paramValue;
				found = true;
			}			
		}
		if (!found) {
			final MultiParam mp = new MultiParam(paramName, paramValue, paramType);
			m_params.add(mp);
		}
	}
	
	public String getContentType(){
		return "multipart/form-data; boundary=" +m_boundary;
	}
	
	public void writeMultipartBodyTo(OutputStream out) throws IOException {
		String boundaryBound = "--" + m_boundary + "\r\n";
		String endBound = "--" + m_boundary + "--" + "\r\n";
		
		byte[] boundaryBytes = boundaryBound.getBytes();
		for(int i = 0; i < m_params.size(); ++i) {
			MultiParam param = m_params.get(i);
			out.write(boundaryBytes);
			param.writeTo(out);
		}
		out.write(endBound.getBytes());
	}
	
	public int getBodyLength() throws IOException{
		String boundaryBound = "--" + m_boundary + CRLF;
		String endBound = "--" + m_boundary + "--" + CRLF;
		
		// Uses the char count, which equals the byte count while the boundary is ASCII, as the
		// generated one is.
		final int boundaryBytesLength = boundaryBound.length();
		int sumLength = 0;
		for(int i = 0; i < m_params.size(); ++i) {
			MultiParam param = m_params.get(i);
			long tmp = param.getLength();
			sumLength += boundaryBytesLength;
			sumLength += tmp;
		}
		sumLength += endBound.length();
		return sumLength;
	}
	
	public byte[] getMultipartBody() throws IOException {
		String boundaryBound = "--" + m_boundary + CRLF;
		String endBound = "--" + m_boundary + "--" + CRLF;
		// The array is sized exactly, so if the parts write more bytes than getLength predicted,
		// copyBytes throws IOException.
		byte[] retBytes = new byte[getBodyLength()];
		long currentBytesWritten = 0;
		byte[] boundaryBytes = boundaryBound.getBytes();
		for(int i = 0; i < m_params.size(); ++i) {
			MultiParam param = m_params.get(i);
			currentBytesWritten = MultiParam.copyBytes(
					boundaryBytes, 
					retBytes, 
					currentBytesWritten);
			currentBytesWritten = param.getBytes(
					retBytes,
					currentBytesWritten );			
		}
		MultiParam.copyBytes(endBound.getBytes(), retBytes, currentBytesWritten);
		return retBytes;
	}	
}
