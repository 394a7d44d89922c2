/*
 * Builds a viewer's description of one study folder and serves its pixels. getStudyDescriptor
 * reads every DICOM file with pixel data in a folder under studyRoot, groups the files by series,
 * turns each frame into an ERImageServer inside a new ERDocServer, and returns the study as XML.
 * The document is added to the shared docs list, so it must be described before getImageBytes or
 * getImageWords can find its pixels by study UID. Each descriptor call adds a fresh document, and
 * documents idle past EXPIRE are pruned when the next descriptor is requested.
 */
package com.calretro.epvweb.server;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.calretro.epvweb.client.EPVWebService;
import com.calretro.epvweb.shared.ERSeries;
import com.calretro.epvweb.shared.ERStudy;
import com.calretro.epvweb.shared.ERTimeStamp;
import com.calretro.epvweb.shared.Matrix4x4f;
import com.calretro.epvweb.shared.Vector3f;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.TagFromName;

// The RPC servlet: reads a study folder of DICOM files, keeps it in docs for the websocket and returns its descriptor.
public class EPVWebServiceImpl extends RemoteServiceServlet implements EPVWebService {

    /**
     * Shared by all requests; copy-on-write lets Pixels iterate while another request adds or
     * removes a document.
     */
    public static final List<ERDocServer> docs = new CopyOnWriteArrayList<ERDocServer>();
    public static File studyRoot = new File(".");   // cStudy names a folder under this root

    static final int MAXRUN = 4;                    // blocks sent ahead of the client's 'r'
    static final long EXPIRE = 30 * 60 * 1000;      // a study idle this long (ms) is dropped

    /**
     * One parsed file; the constructor throws on anything pixelmed cannot read, which the folder
     * loop catches and skips.
     */
    static class DicomFile {
        final File file;
        final AttributeList a = new AttributeList();

        DicomFile(File f) throws Exception {
            file = f;
            a.read(f);
        }

        String Str(AttributeTag t) {
            return Attribute.getSingleStringValueOrEmptyString(a, t);
        }

        int Int(AttributeTag t, int def) {
            return Attribute.getSingleIntegerValueOrDefault(a, t, def);
        }

        double[] Dbl(AttributeTag t, int n) {   // null unless t holds n numbers
            double[] v = Attribute.getDoubleValues(a, t);
            return v != null && v.length >= n ? v : null;
        }
    }

    public String getStudyDescriptor(String studyUrl) throws IllegalArgumentException {
        docs.removeIf(d -> d.timeStamp.Elapsed() > EXPIRE);
        File dir = new File(studyRoot, studyUrl);   // read only under the root: no ../ out of it
        // A path that normalizes outside the root leaves files null, as does a folder that is not
        // a directory, so no file is read and the request ends in the "No images" exception.
        File[] files = dir.toPath().toAbsolutePath().normalize()
                .startsWith(studyRoot.toPath().toAbsolutePath().normalize()) ? dir.listFiles() : null;
        List<DicomFile> dfs = new ArrayList<DicomFile>();
        for (int i = 0; files != null && i < files.length; i++) {
            try {
                DicomFile d = new DicomFile(files[i]);
                if (d.a.getPixelData() != null) {
                    dfs.add(d);
                }
            } catch (Exception x) {
                // not a DICOM file
            }
        }
        // Order: series number, then series UID, then instance number, then file name as the final
        // tie-break. Grouping below is by UID, so two series sharing a number stay apart, and the
        // LinkedHashMap keeps series in this sorted order.
        dfs.sort(Comparator.comparingInt((DicomFile d) -> d.Int(TagFromName.SeriesNumber, 0))
                .thenComparing(d -> d.Str(TagFromName.SeriesInstanceUID))
                .thenComparingInt(d -> d.Int(TagFromName.InstanceNumber, 0))
                .thenComparing(d -> d.file.getName()));
        Map<String, List<DicomFile>> seriesFiles = new LinkedHashMap<String, List<DicomFile>>();
        for (DicomFile d : dfs) {
            seriesFiles.computeIfAbsent(d.Str(TagFromName.SeriesInstanceUID), k -> new ArrayList<DicomFile>()).add(d);
        }

        // The document exists before the study so ERStudy can be given it; its scheduler allows
        // MAXRUN blocks in flight.
        ERDocServer doc = new ERDocServer(studyUrl);
        doc.sch = new ERPumpScheduler(MAXRUN, doc);
        doc.timeStamp = new ERTimeStamp();
        ERStudy study = null;
        StringBuilder xml = new StringBuilder("<studies>");
        Map<String, Integer> refs = new HashMap<String, Integer>();
        for (List<DicomFile> sf : seriesFiles.values()) {
            DicomFile d0 = sf.get(0);
            // Study UID, patient name and date come from the first file of the first series only;
            // later files are not checked against them.
            if (study == null) {
                study = new ERStudy(doc, d0.Str(TagFromName.StudyInstanceUID), "", d0.Str(TagFromName.PatientName),
                        d0.Str(TagFromName.StudyDate), true);
                xml.append("<study studyUID=\"").append(study.GetStudyUID()).append("\" patientName=\"")
                        .append(Enc(study.GetPatientName())).append("\" studyDate=\"")
                        .append(Enc(study.GetStudyDateTime())).append("\" isLocal=\"true\">");
            }
            ERSeries ser = new ERSeries(d0.Str(TagFromName.SeriesInstanceUID), d0.Str(TagFromName.SeriesDescription),
                    d0.Str(TagFromName.Modality));
            StringBuilder objects = new StringBuilder();
            for (DicomFile d : sf) {
                AddObject(d, ser, refs, objects);
            }
            // A series with no usable frame, or whose files all lack a series UID (grouped under
            // the empty key), is dropped together with its object elements.
            if (ser.NumImages() > 0 && ser.GetSeriesUID().length() > 0) {
                ser.SetParentStudy(study);
                study.AddSeries(ser);
                xml.append("<serie serieUID=\"").append(ser.GetSeriesUID()).append("\" serieDesc=\"")
                        .append(Enc(ser.GetSeriesDescription())).append("\" serieModality=\"")
                        .append(ser.GetSeriesModality()).append("\">").append(objects).append("</serie>");
            }
        }
        if (study == null || study.NumSeries() == 0) {
            throw new IllegalArgumentException("No images in study " + studyUrl);
        }
        // Images are initialised before the document becomes visible in docs.
        doc.AddStudy(study);
        doc.InitAllImages();
        docs.add(doc);
        return xml.append("</study></studies>").toString();
    }

    // adds each frame of a file as an image of ser, and its <object> element to out
    static void AddObject(DicomFile d, ERSeries ser, Map<String, Integer> refs, StringBuilder out) {
        // Accepted formats: 8-bit RGB, or 8- or 16-bit single-sample data; anything else, or a
        // zero size, adds no object at all.
        int w = d.Int(TagFromName.Columns, 0), h = d.Int(TagFromName.Rows, 0);
        int spp = d.Int(TagFromName.SamplesPerPixel, 1), bits = d.Int(TagFromName.BitsAllocated, 0);
        int nBytes = spp == 3 ? 3 : bits / 8;
        if (!(spp == 3 && bits == 8 || spp == 1 && (bits == 8 || bits == 16)) || w <= 0 || h <= 0) {
            return;
        }
        // Only 16-bit data is treated as signed.
        boolean signed = nBytes == 2 && d.Int(TagFromName.PixelRepresentation, 0) == 1;
        double[] v;
        float slope = (v = d.Dbl(TagFromName.RescaleSlope, 1)) != null ? (float) v[0] : 1;
        float icpt = (v = d.Dbl(TagFromName.RescaleIntercept, 1)) != null ? (float) v[0] : 0;
        if (signed) {
            // Example: stored -1000 is sent as -1000 XOR 0x8000 = 31768, and 31768*slope + (icpt -
            // 32768*slope) gives back -1000*slope + icpt.
            icpt -= 32768 * slope;   // words are sent shifted into 0..65535
        }
        // MONOCHROME1 (high values dark), as the client reads it: stored values sent inverted with a negative slope
        // (same modality values), and a negative window
        boolean mono1 = d.Str(TagFromName.PhotometricInterpretation).equals("MONOCHROME1");
        if (mono1) {
            // Example, 8-bit with slope 1, intercept 0: stored 10 is sent as 245; with slope -1
            // and intercept 255, 245*-1 + 255 = 10 again.
            icpt += (nBytes == 2 ? 65535 : 255) * slope;
            slope = -slope;
        }
        float sx = 1, sy = 1;
        // PixelSpacing lists the row spacing first, which is the vertical step sy, then the column
        // spacing sx.
        if ((v = d.Dbl(TagFromName.PixelSpacing, 2)) != null) {
            sy = (float) v[0];
            sx = (float) v[1];
        }
        double[] ipp = d.Dbl(TagFromName.ImagePositionPatient, 3), iop = d.Dbl(TagFromName.ImageOrientationPatient, 6);
        String frameOfRef = d.Str(TagFromName.FrameOfReferenceUID);
        int ref = -1;
        Vector3f pos = new Vector3f(0, 0, 0), ox = new Vector3f(1, 0, 0), oy = new Vector3f(0, 1, 0);
        // Without position, orientation and frame of reference the image gets reference -1, origin
        // zero and axis-aligned rows; the first new frame-of-reference UID in a request maps to 0,
        // the next to 1, and so on.
        if (ipp != null && iop != null && frameOfRef.length() > 0) {
            ref = refs.computeIfAbsent(frameOfRef, k -> refs.size());
            pos = new Vector3f((float) ipp[0], (float) ipp[1], (float) ipp[2]);
            ox = new Vector3f((float) iop[0], (float) iop[1], (float) iop[2]);
            oy = new Vector3f((float) iop[3], (float) iop[4], (float) iop[5]);
        }
        Matrix4x4f o = new Matrix4x4f();
        o.r1(ox);
        o.r2(oy);
        // The third row is the slice normal, the cross product of the row and column directions.
        o.r3(ox.crs(oy));
        Object all;
        try {
            // All frames come in one array; a read failure skips the whole file.
            all = nBytes == 2 ? d.a.getPixelData().getShortValues() : d.a.getPixelData().getByteValues();
        } catch (Exception x) {
            return;
        }
        // Frame f occupies samples f*n up to (f+1)*n of that array.
        int n = w * h * spp;
        String uid = d.Str(TagFromName.SOPInstanceUID);
        out.append("<object objectType=\"image\" objectUID=\"").append(uid).append("\" fileName=\"")
                .append(Enc(d.file.getName())).append("\" imageWidth=\"").append(w).append("\" imageHeight=\"").append(h)
                .append("\" rescaleSlope=\"").append(slope).append("\" rescaleIntercept=\"").append(icpt)
                .append("\" spacingX=\"").append(sx).append("\" spacingY=\"").append(sy);
        StringBuilder frames = new StringBuilder();
        float win = 256, lev = 128;
        double[] ww = d.Dbl(TagFromName.WindowWidth, 1), wc = d.Dbl(TagFromName.WindowCenter, 1);
        for (int f = 0; f < Math.max(1, d.Int(TagFromName.NumberOfFrames, 1)); f++) {
            Object px;
            int min = 65535, max = 0;
            if (nBytes == 2) {
                short[] s = Arrays.copyOfRange((short[]) all, f * n, (f + 1) * n);
                for (int i = 0; i < n; i++) {
                    // One XOR does both shifts: the sign bit for signed words, all bits for
                    // MONOCHROME1.
                    s[i] ^= (signed ? 0x8000 : 0) ^ (mono1 ? 0xFFFF : 0);
                    min = Math.min(min, s[i] & 0xFFFF);
                    max = Math.max(max, s[i] & 0xFFFF);
                }
                px = s;
                // Default W/L covers the sent range: min 100, max 300, slope 2, intercept -1024
                // gives window 400 and level (400/2)*2 - 1024 = -624, the halving being integer
                // division.
                win = (max - min) * slope;
                lev = (max + min) / 2 * slope + icpt;
            } else {
                px = Arrays.copyOfRange((byte[]) all, f * n, (f + 1) * n);
                for (int i = 0; mono1 && i < n; i++) {
                    ((byte[]) px)[i] ^= 0xFF;
                }
            }
            // A window stored in the file overrides the computed one; only its first value is
            // used, for every frame.
            if (ww != null && wc != null) {
                win = (float) ww[0];
                lev = (float) wc[0];
            }
            // Applied each frame, so the window stays negative for MONOCHROME1 whatever its
            // source.
            win = mono1 ? -Math.abs(win) : win;
            // One image per frame; all frames of a file share its UID, spacing, position and
            // orientation.
            ERImageServer img = new ERImageServer(f, uid, d.file.getName(), w, h, icpt, slope, new Vector3f(sx, sy, 1),
                    nBytes, ref, pos, o, win, lev, px, w, h);
            img.SetParentSeries(ser);
            ser.AddImage(img);
            frames.append("<frame imageType=\"").append(spp == 3 ? "rgb" : "mono").append("\" bitDepth=\"")
                    .append(spp == 3 ? 8 : bits).append("\" frameNum=\"").append(f).append("\" reference=\"").append(ref);
            if (ref >= 0) {
                frames.append("\" position=\"").append(pos.x).append(';').append(pos.y).append(';').append(pos.z)
                        .append("\" orientation=\"").append(ox.x).append(';').append(ox.y).append(';').append(ox.z)
                        .append(';').append(oy.x).append(';').append(oy.y).append(';').append(oy.z);
            }
            frames.append("\"/>");
        }
        // The object's window attributes are those of the last frame, written after the frame
        // loop.
        out.append("\" windowWidth=\"").append(win).append("\" windowCenter=\"").append(lev).append("\">")
                .append(frames).append("</object>");
    }

    static String Enc(String s) {
        // Encodes names for the XML attributes; a space becomes '+'. UIDs and modality are written
        // unencoded.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Returns the pixels of the first registered document whose study has this UID and holds the
     * series and image; earlier documents for the same study win over later ones.
     */
    static Object Pixels(String study, int series, int image) {
        for (ERDocServer doc : docs) {
            if (doc.GetStudy(0).GetStudyUID().equals(study) && doc.GetStudy(0).GetSeries(series) != null
                    && doc.GetStudy(0).GetSeries(series).GetImage(image) != null) {
                return ((ERImageServer) doc.GetStudy(0).GetSeries(series).GetImage(image)).m_pixels;
            }
        }
        throw new IllegalArgumentException("No image " + series + "," + image + " in study " + study);
    }

    public byte[] getImageBytes(String study, int series, int image, int quality, int maxDimension)
            throws IllegalArgumentException {
        // Both 8-bit single-sample and RGB images are stored as byte arrays and returned here as
        // the stored array itself.
        Object px = Pixels(study, series, image);
        if (px instanceof byte[]) {
            return (byte[]) px;
        }
        throw new IllegalArgumentException("Not an 8-bit image");
    }

    public short[] getImageWords(String study, int series, int image, int quality, int maxDimension)
            throws IllegalArgumentException {
        // Only 16-bit images hold a short array; the words are already shifted and inverted as
        // AddObject stored them.
        Object px = Pixels(study, series, image);
        if (px instanceof short[]) {
            return (short[]) px;
        }
        throw new IllegalArgumentException("Not a 16-bit image");
    }
}
