/*
 * One form-data part of a multipart body, holding either a text value or a file named by its path.
 * The part can be streamed to an OutputStream or copied into a preallocated byte array. getLength
 * predicts exactly the bytes getBytes writes, so MultipartRequest can size the array first and
 * then fill it part by part, each call returning the next write position. A file part whose path
 * does not exist adds no bytes in any of the three methods.
 */
package ep.clients;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

class MultiParam {

	static final String CRLF = "\r\n";
	
	String m_paramName;
	String m_paramValue;
	int m_paramType;
	
	MultiParam(String paramName, String paramValue, int paramType) {
		m_paramName = paramName;
		m_paramValue = paramValue;
		m_paramType = paramType;
	}
 
	/**
	 * Checks that the source length fits the source and that the target has room before copying
	 * anything, throwing IOException otherwise. It returns the position after the last byte
	 * written: copying 4 bytes at pos 10 into a 20-byte array returns 14, while at pos 18 it
	 * throws.
	 */
	public static long copyBytes( byte[] source, long aSourceLength, byte[] target, long pos ) throws IOException{
		long targetStartPosition = pos;
		if( source == null || target == null || 
				aSourceLength > source.length ){
			throw new IOException();
		}
		if( targetStartPosition + aSourceLength > target.length ){
			throw new IOException();
		}
		for( int i = 0; i < aSourceLength; i++ ){
			target[(int)targetStartPosition++] = source[i];
		}
		return targetStartPosition;
	}
	
	public static long copyBytes( byte[] source, byte[] target, long pos ) throws IOException{
		return copyBytes( source, source.length, target, pos );
	}
	
	void writeTo(OutputStream out) throws IOException {
		if(m_paramType == MultipartRequest.MP_FILE_PARAM) {
			File file = new File(m_paramValue);
			if(!file.exists())
				return;
			out.write("Content-Disposition: form-data; name=\"".getBytes());
			out.write(m_paramName.getBytes());	
			out.write("\"; filename=\"".getBytes());
			out.write(file.getName().getBytes());
			out.write("\"\r\n\r\n".getBytes());
			try (FileInputStream fis = new FileInputStream(file)) {
				byte[] buf = new byte[8192];
				int n = 0;
				// read returns -1 only at end of file; with a non-empty buffer it never returns 0,
				// so the loop ends exactly there.
				while(0 <= (n = fis.read(buf)))
					out.write(buf, 0, n);
			}
			out.write("\r\n".getBytes());
		}
		else {
			out.write("Content-Disposition: form-data; name=\"".getBytes());
			out.write(m_paramName.getBytes());	
			out.write("\"\r\n\r\n".getBytes());
			out.write(m_paramValue.getBytes());
			out.write("\r\n".getBytes());
		}
	}
	
	long getBytes(byte[] body, long pos) throws IOException{		
		long startPos = pos;
		if(m_paramType == MultipartRequest.MP_FILE_PARAM) {
			File file = new File(m_paramValue);
			if(!file.exists())
				return startPos;
			String contentDisposition = "Content-Disposition: form-data; name=\"" +m_paramName+ "\";";
			startPos = copyBytes( 
					(contentDisposition + " filename=\"" + file.getName() + "\"" + CRLF + CRLF).getBytes(),
					body, startPos );
			try (FileInputStream fis = new FileInputStream(file)) {
				byte[] buf = new byte[2048];
				int n = 0, 
					needBytes = buf.length;
				while( 0 <= ( n = fis.read(buf, 0, needBytes))){
					startPos = copyBytes(buf, n, body, startPos );
				}
			}
			startPos = copyBytes("\r\n".getBytes(), body, startPos );
		}else {
			String contentDisposition = "Content-Disposition: form-data; name=\"" +m_paramName+ "\"" + CRLF; 
			startPos = copyBytes(
					(contentDisposition + CRLF + m_paramValue + CRLF).getBytes(),
					body, startPos );
		}
		return startPos;
	}
	
	/**
	 * Header lengths come from getBytes, so they count bytes in the default charset just as
	 * getBytes writes them, and the file size comes from File.length.
	 */
	long getLength() throws IOException{
		long length = 0;
		if(m_paramType == MultipartRequest.MP_FILE_PARAM) {
			File file = new File(m_paramValue);
			if(!file.exists())
				return 0;
			long fileLength = file.length();
			String contentDisposition = "Content-Disposition: form-data; name=\"" + m_paramName + "\";";
			length += contentDisposition.getBytes().length;
			length += (" filename=\"" + file.getName() + "\"" + CRLF).getBytes().length;
			// The first CRLF completes the blank line after the filename header, and the second
			// ends the file content.
			length += CRLF.length() + fileLength +
				CRLF.length();
		}else {
			length += ("Content-Disposition: form-data; name=\"" + m_paramName + "\"" + CRLF).getBytes().length; 
			length += (CRLF + m_paramValue + CRLF).getBytes().length;
		}
		return length;
	}	
}
