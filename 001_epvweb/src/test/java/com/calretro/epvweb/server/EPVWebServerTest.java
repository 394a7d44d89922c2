/*
 * Writes a small DICOM study with PixelMed into a temporary folder: one 8-bit coronal image in
 * series "1.2.3.4.20", three 16-bit signed CT images in series "1.2.3.4.10", and a non-DICOM file.
 * The tests then check the XML study descriptor, pixel fetches, MONOCHROME1 handling, rejected
 * study names and the websocket stream. MakeStudy runs once before all tests and sets the static
 * studyRoot and xml that they share. studyOutsideTheRootIsNotRead changes studyRoot and restores
 * it in finally, so later tests still read the real root. The socket test starts a server on port
 * 0 and reads its frames, in arrival order, through Client's queue.
 */
package com.calretro.epvweb.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketClientFactory;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.OtherByteAttribute;
import com.pixelmed.dicom.OtherWordAttribute;
import com.pixelmed.dicom.TagFromName;

public class EPVWebServerTest {

    @ClassRule
    public static TemporaryFolder root = new TemporaryFolder();

    static final String STUDY = "1.2.3.4";

    // pixel (x,y) of image i of the CT series: signed, partly below zero
    static int Value(int i, int x, int y) {
        // For example, Value(1, 7, 2) = 7 + 6 - 100 + 1 = -86. Image 0 runs from -100 at (0,0) to
        // 516 at (199,139).
        return x + 3 * y - 100 + i;
    }

    /**
     * Creates the attribute, then appends each value in turn, so a multi-valued tag such as
     * ImagePositionPatient gets its values in argument order.
     */
    static void Put(AttributeList l, AttributeTag t, String... values) throws Exception {
        l.putNewAttribute(t);
        for (String v : values) {
            l.get(t).addValue(v);
        }
    }

    // writes one image file with PixelMed: 16-bit signed axial CT, or 8-bit coronal
    static void Write(File dir, String series, int nSeries, int i, int w, int h, boolean ct) throws Exception {
        AttributeList l = new AttributeList();
        Put(l, TagFromName.SOPClassUID, "1.2.840.10008.5.1.4.1.1.7");
        Put(l, TagFromName.SOPInstanceUID, series + "." + i);
        Put(l, TagFromName.StudyInstanceUID, STUDY);
        Put(l, TagFromName.SeriesInstanceUID, series);
        Put(l, TagFromName.SeriesNumber, "" + nSeries);
        // The instance numbers 9, 8 and 7 for files 0, 1 and 2 run against file order. The
        // descriptor lists the CT frames in ascending instance order, so file 2 comes first and is
        // image 0 of the series.
        Put(l, TagFromName.InstanceNumber, "" + (9 - i));
        Put(l, TagFromName.PatientName, "Doe^Jane");
        Put(l, TagFromName.StudyDate, "20240131");
        Put(l, TagFromName.Modality, ct ? "CT" : "OT");
        // The "&" and the "^" in the patient name come back URL-encoded in the descriptor, as
        // "Axial+%26+co" and "Doe%5EJane".
        Put(l, TagFromName.SeriesDescription, ct ? "Axial & co" : "Coronal");
        Put(l, TagFromName.FrameOfReferenceUID, "1.2.3.9");
        // The z positions 0, 5 and 10 appear in each frame's position attribute.
        Put(l, TagFromName.ImagePositionPatient, "-50", "-20", "" + (5 * i));
        Put(l, TagFromName.ImageOrientationPatient, ct ? new String[] { "1", "0", "0", "0", "1", "0" }
                : new String[] { "1", "0", "0", "0", "0", "-1" });
        // The descriptor reports the second value as spacingX (0.25) and the first as spacingY
        // (0.5).
        Put(l, TagFromName.PixelSpacing, "0.5", "0.25");
        Put(l, TagFromName.Rows, "" + h);
        Put(l, TagFromName.Columns, "" + w);
        Put(l, TagFromName.SamplesPerPixel, "1");
        Put(l, TagFromName.PhotometricInterpretation, "MONOCHROME2");
        Put(l, TagFromName.BitsAllocated, ct ? "16" : "8");
        Put(l, TagFromName.BitsStored, ct ? "16" : "8");
        Put(l, TagFromName.HighBit, ct ? "15" : "7");
        Put(l, TagFromName.PixelRepresentation, ct ? "1" : "0");
        if (ct) {
            Put(l, TagFromName.RescaleSlope, "2");
            // With the stored shorts shifted by 32768 to unsigned, the descriptor's intercept
            // becomes -1024 - 2 * 32768 = -66560, so slope 2 still maps them to 2 * raw - 1024.
            Put(l, TagFromName.RescaleIntercept, "-1024");
            Put(l, TagFromName.WindowWidth, "400");
            Put(l, TagFromName.WindowCenter, "40");
            short[] px = new short[w * h];
            for (int p = 0; p < px.length; p++) {
                // The cast to short keeps the negative values, such as -100 at pixel (0,0).
                px[p] = (short) Value(i, p % w, p / w);
            }
            OtherWordAttribute a = new OtherWordAttribute(TagFromName.PixelData);
            a.setValues(px);
            l.put(a);
        } else {
            OtherByteAttribute a = new OtherByteAttribute(TagFromName.PixelData);
            // The coronal image is all zeros and has no window. The descriptor gives it
            // windowWidth 256 and windowCenter 128, and a slope of 1 and intercept of 0.
            a.setValues(new byte[w * h]);
            l.put(a);
        }
        FileMetaInformation.addFileMetaInformation(l, "1.2.840.10008.1.2.1", "TEST");
        // The file name series_i.dcm is what the descriptor's fileName attribute reports.
        l.write(new File(dir, series + "_" + i + ".dcm"), "1.2.840.10008.1.2.1", true, true);
    }

    /**
     * The descriptor of the "study" folder, built once in MakeStudy and compared by
     * descriptorListsSeriesAndFramesInOrder.
     */
    static String xml;

    @BeforeClass
    public static void MakeStudy() throws Exception {
        File dir = root.newFolder("study");
        // Although it is written first, the coronal series (SeriesNumber 2) comes second in the
        // descriptor and is series index 1 in the image calls.
        Write(dir, "1.2.3.4.20", 2, 0, 64, 32, false);
        for (int i = 0; i < 3; i++) {
            Write(dir, "1.2.3.4.10", 1, i, 200, 140, true);
        }
        // This file is not DICOM, and the descriptor holds no object for it.
        new File(dir, "notes.txt").createNewFile();
        // The "empty" folder has no images. It serves unknownOrEmptyStudyFails and is the root in
        // studyOutsideTheRootIsNotRead.
        root.newFolder("empty");
        EPVWebServiceImpl.studyRoot = root.getRoot();
        xml = new EPVWebServiceImpl().getStudyDescriptor("study");
    }

    @Test
    public void descriptorListsSeriesAndFramesInOrder() throws Exception {
        // The three %d slots are the file index (used twice, for the UID and the file name) and
        // the z position.
        String ct = "<object objectType=\"image\" objectUID=\"1.2.3.4.10.%d\" fileName=\"1.2.3.4.10_%d.dcm\""
                + " imageWidth=\"200\" imageHeight=\"140\" rescaleSlope=\"2.0\" rescaleIntercept=\"-66560.0\""
                + " spacingX=\"0.25\" spacingY=\"0.5\" windowWidth=\"400.0\" windowCenter=\"40.0\">"
                + "<frame imageType=\"mono\" bitDepth=\"16\" frameNum=\"0\" reference=\"0\""
                + " position=\"-50.0;-20.0;%d.0\" orientation=\"1.0;0.0;0.0;0.0;1.0;0.0\"/></object>";
        assertEquals("<studies><study studyUID=\"1.2.3.4\" patientName=\"Doe%5EJane\" studyDate=\"20240131\""
                + " isLocal=\"true\"><serie serieUID=\"1.2.3.4.10\" serieDesc=\"Axial+%26+co\" serieModality=\"CT\">"
                + String.format(ct, 2, 2, 10) + String.format(ct, 1, 1, 5) + String.format(ct, 0, 0, 0)
                + "</serie><serie serieUID=\"1.2.3.4.20\" serieDesc=\"Coronal\" serieModality=\"OT\">"
                + "<object objectType=\"image\" objectUID=\"1.2.3.4.20.0\" fileName=\"1.2.3.4.20_0.dcm\""
                + " imageWidth=\"64\" imageHeight=\"32\" rescaleSlope=\"1.0\" rescaleIntercept=\"0.0\""
                + " spacingX=\"0.25\" spacingY=\"0.5\" windowWidth=\"256.0\" windowCenter=\"128.0\">"
                + "<frame imageType=\"mono\" bitDepth=\"8\" frameNum=\"0\" reference=\"0\""
                + " position=\"-50.0;-20.0;0.0\" orientation=\"1.0;0.0;0.0;0.0;0.0;-1.0\"/></object>"
                + "</serie></study></studies>", xml);
        // image 1 of series 0 is the file of InstanceNumber 8, shifted by 32768
        assertEquals(Value(1, 7, 2) + 32768, new EPVWebServiceImpl().getImageWords(STUDY, 0, 1, 0, 0)[2 * 200 + 7] & 0xFFFF);
        // The index [2 * 200 + 7] above reads pixel (7,2) row by row in a 200-wide image. The
        // 8-bit coronal image returns one byte per pixel: 64 * 32 bytes.
        assertEquals(64 * 32, new EPVWebServiceImpl().getImageBytes(STUDY, 1, 0, 0, 0).length);
    }

    // MONOCHROME1: the descriptor has the negative window and slope the client looks for, and the shader's grey
    // level comes out inverted: pixel (199,139) has modality 2*516-1024 = 8 in window 400/40, so 1 - 168/400
    @Test
    public void monochrome1IsShownInverted() throws Exception {
        File dir = root.newFolder("mono1");
        Write(dir, "1.2.3.5.10", 1, 0, 200, 140, true);
        // The fresh folder holds only the file just written.
        File f = dir.listFiles()[0];
        AttributeList l = new AttributeList();
        l.read(f);
        Put(l, TagFromName.StudyInstanceUID, "1.2.3.5");
        Put(l, TagFromName.PhotometricInterpretation, "MONOCHROME1");
        l.write(f, "1.2.840.10008.1.2.1", true, true);
        String d = new EPVWebServiceImpl().getStudyDescriptor("mono1");
        // For MONOCHROME1 the descriptor carries a negated slope and window width, while the
        // window centre keeps its sign.
        assertTrue(d, d.contains(" rescaleSlope=\"-2.0\"") && d.contains(" windowWidth=\"-400.0\" windowCenter=\"40.0\""));
        // The last entry of docs is the one this getStudyDescriptor call has just loaded.
        ERImageServer img = (ERImageServer) EPVWebServiceImpl.docs.get(EPVWebServiceImpl.docs.size() - 1).GetStudy(0)
                .GetSeries(0).GetImage(0);
        float black = img.GetBlackVoxelValue(-400, 40), white = img.GetWhiteVoxelValue(-400, 40);
        // The & 0xFFFF reads the stored short as unsigned before placing it between black and
        // white.
        assertEquals(1 - 168 / 400f, ((((short[]) img.m_pixels)[139 * 200 + 199] & 0xFFFF) - black) / (white - black), 0.01f);
    }

    @Test
    public void unknownOrEmptyStudyFails() {
        // "nostudy" has no folder and "empty" has a folder without images. Both must throw, and
        // fail(s) names the one that did not.
        for (String s : new String[] { "nostudy", "empty" }) {
            try {
                new EPVWebServiceImpl().getStudyDescriptor(s);
                fail(s);
            } catch (IllegalArgumentException x) {
            }
        }
    }

    // a study name is a folder under the study root: a name leading out of it finds no study
    @Test
    public void studyOutsideTheRootIsNotRead() {
        // "../study" from the "empty" root reaches the folder with the real images, so the only
        // reason left for an exception is the step out of the root.
        EPVWebServiceImpl.studyRoot = new File(root.getRoot(), "empty");
        try {
            new EPVWebServiceImpl().getStudyDescriptor("../study");
            fail();
        } catch (IllegalArgumentException x) {
        } finally {
            EPVWebServiceImpl.studyRoot = root.getRoot();
        }
    }

    static class Client implements WebSocket.OnTextMessage, WebSocket.OnBinaryMessage {
        /**
         * Holds text frames as Strings and binary frames as ByteBuffers, in the order they arrive.
         */
        final BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();

        public void onOpen(Connection c) {
            // A block of 12 + 128 * 128 * 2 = 32780 bytes fits well within this 1 << 20 limit.
            c.setMaxBinaryMessageSize(1 << 20);
        }

        public void onClose(int code, String msg) {
        }

        public void onMessage(String s) {
            got.add(s);
        }

        public void onMessage(byte[] b, int off, int len) {
            // Copies just the frame's bytes and reads them little-endian, matching the getInt and
            // getShort calls below.
            got.add(ByteBuffer.wrap(Arrays.copyOfRange(b, off, off + len)).order(ByteOrder.LITTLE_ENDIAN));
        }

        /**
         * Header bytes 0, 4 and 8 hold the series, the image and the chunk. A negative expected
         * chunk (-111 for a thumbnail) must match exactly, while any block must have a chunk of 0
         * or more. A poll timeout gives null, and getInt then fails the test.
         */
        ByteBuffer Block(int nSeries, int nImage, int nChunk) throws Exception {
            ByteBuffer b = (ByteBuffer) got.poll(5, TimeUnit.SECONDS);
            assertEquals(nSeries + "," + nImage, b.getInt(0) + "," + b.getInt(4));
            assertTrue(nChunk < 0 ? b.getInt(8) == nChunk : b.getInt(8) >= 0);
            return b;
        }
    }

    @Test
    public void socketStreamsBlocksInPriorityOrder() throws Exception {
        Server server = EPVWebServer.Start(0, root.getRoot().getPath(), root.getRoot().getPath());
        WebSocketClientFactory factory = new WebSocketClientFactory();
        factory.start();
        try {
            Client c = new Client();
            WebSocket.Connection ws = factory.newWebSocketClient().open(new URI("ws://127.0.0.1:"
                    + server.getConnectors()[0].getLocalPort() + "/"), c).get(5, TimeUnit.SECONDS);
            ws.sendMessage("t");
            assertEquals("pong!", c.got.poll(5, TimeUnit.SECONDS));
            ws.sendMessage("c" + STUDY);
            // first the two series' first thumbnails, then blocks: 4 sent ahead of 'r'
            ByteBuffer thumb = c.Block(0, 0, -111);
            assertEquals(12 + 128 * 128 * 2, thumb.limit());   // 128x89 of 200x140 in a 128x128 texture
            // Worked example: texel (101,88) samples pixel (101 * 200 / 128, 88 * 140 / 89) =
            // (157,138). Image 0 of series 0 is file 2, so Value(2, 157, 138) = 157 + 414 - 100 +
            // 2 = 473, and 473 + 32768 = 33241.
            assertEquals(Value(2, 101 * 200 / 128, 88 * 140 / 89) + 32768, thumb.getShort(12 + (88 * 128 + 101) * 2) & 0xFFFF);
            c.Block(1, 0, -111);
            // These are the two unchecked messages that make up the four sent ahead of the first
            // 'r'.
            c.got.poll(5, TimeUnit.SECONDS);
            c.got.poll(5, TimeUnit.SECONDS);
            // Nothing more may come within 300 ms: from here on, each further message is asked for
            // with 'r'.
            assertEquals(null, c.got.poll(300, TimeUnit.MILLISECONDS));
            ws.sendMessage("s0,2");   // series grid: thumbnails first, nearest the top first
            ws.sendMessage("r");
            c.Block(0, 1, -111);
            ws.sendMessage("i0,2");   // image view of image 2: its thumbnail, then its blocks
            ws.sendMessage("r");
            c.Block(0, 2, -111);
            ws.sendMessage("r");
            ByteBuffer b = c.Block(0, 2, 0);
            // The 200 x 140 image has a 2 x 2 grid of tiles 127 pixels apart, with k % 2 as the
            // column and k / 2 as the row. The bottom row holds 140 - 127 = 13 rows padded to 16,
            // and both columns use 128-wide textures.
            int k = b.getInt(8), x0 = 127 * (k % 2), y0 = 127 * (k / 2), tw = 128, th = k < 2 ? 128 : 16;
            assertEquals(12 + tw * th * 2, b.limit());
            // Texel (72,12) of the tile is pixel (x0 + 72, y0 + 12) of image 2, which is file 0,
            // hence Value(0, ...).
            assertEquals(Value(0, x0 + 72, y0 + 12) + 32768, b.getShort(12 + (12 * tw + 72) * 2) & 0xFFFF);
        } finally {
            // Stopping both in finally frees the port even when an assertion fails.
            factory.stop();
            server.stop();
        }
    }
}
