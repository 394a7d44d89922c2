package ep.clients;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class MultipartRequestTest {

	// UploadTask announces getBodyLength() as the fixed length, then writes the body
	@Test
	public void bodyHoldsFilePartAndFieldsAndMatchesItsLength() throws Exception {
		File file = File.createTempFile("eRadScanTest_", ".jpg");
		file.deleteOnExit();
		Files.write(file.toPath(), new byte[] { 1, 2, 3, (byte) 0xff });

		MultipartRequest mp = new MultipartRequest();
		mp.addParam("userfile", file.getPath(), MultipartRequest.MP_FILE_PARAM);
		mp.addParam("cDocType", "Report", MultipartRequest.MP_STRING_PARAM);
		mp.addParam("missing", file.getPath() + ".none", MultipartRequest.MP_FILE_PARAM);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		mp.writeMultipartBodyTo(out);

		assertEquals(mp.getBodyLength(), out.size());
		String b = "--" + mp.m_boundary + "\r\n";
		assertEquals(b + "Content-Disposition: form-data; name=\"userfile\"; filename=\"" + file.getName() + "\"\r\n\r\n"
			+ "\u0001\u0002\u0003\u00ff\r\n"
			+ b + "Content-Disposition: form-data; name=\"cDocType\"\r\n\r\nReport\r\n"
			+ b + "--" + mp.m_boundary + "--\r\n",
			new String(out.toByteArray(), StandardCharsets.ISO_8859_1));
		assertEquals("multipart/form-data; boundary=" + mp.m_boundary, mp.getContentType());
	}
}
