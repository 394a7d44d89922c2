// Stand-in for the PACS server pages that the 002_clients applets call: the scanner driver
// download, the document types, the demographics, the name check, the multipart uploads and
// the file downloads, all read from and stored in one data folder.
// Usage: java clientsserver.ClientsServer <port> <data folder> <driver library>
// It listens on the loopback address only. Paths (the applets get them as parameters):
//   GET  /driver          the driver library, with a Content-Disposition file name (dllurl)
//   GET  /doctypes        <data>/doctypes.txt: key=value lines (doctypeURL)
//   GET  /demographics    <data>/demographics.txt: #Labels: and #Values: lines (demogURL)
//   GET  /checkexist?...&savename=<name>   YES if <data>/upload/<name> exists, else NO (checkexistURL)
//   POST /upload          multipart: stores the part that has a filename in <data>/upload under the
//                         savename field if sent, else that filename, prefixed "<n>_" if taken;
//                         answers FILE:<stored name> (UploadURL, ImageUploadURL, uploadurl, uploadurlfiles)
//   GET  /files/<name>    <data>/files/<name>, with a Content-Disposition file name (fileurl)
package clientsserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ClientsServer {
  /**
   * The leading ";" or space keeps this from matching the name=" inside filename=".
   */
  static final Pattern NAME=Pattern.compile("[; ]name=\"([^\"]*)\"");
  static final Pattern FILENAME=Pattern.compile("filename=\"([^\"]*)\"");

  File m_data;
  File m_upload;
  File m_driver;

  public static void main(String[] args) throws IOException {
    ClientsServer server=new ClientsServer();
    server.m_data=new File(args[1]);
    server.m_upload=new File(server.m_data,"upload");
    server.m_upload.mkdirs();
    server.m_driver=new File(args[2]);
    // Port 0 takes a free port, printed below; backlog 0 leaves the system default.
    HttpServer http=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),Integer.parseInt(args[0])),0);
    http.createContext("/",server::handle);
    http.start();
    System.out.println("clients-server on http://127.0.0.1:"+http.getAddress().getPort()+"/ data "+server.m_data);
  }

  void handle(HttpExchange ex) throws IOException {
    String path=ex.getRequestURI().getPath();
    System.out.println(ex.getRequestMethod()+" "+ex.getRequestURI());
    try {
      // Only /upload checks the method; the other paths answer any method.
      if ("POST".equals(ex.getRequestMethod()) && path.equals("/upload"))
        upload(ex);
      else if (path.equals("/driver"))
        sendFile(ex,m_driver);
      else if (path.equals("/doctypes"))
        sendFile(ex,new File(m_data,"doctypes.txt"));
      else if (path.equals("/demographics"))
        sendFile(ex,new File(m_data,"demographics.txt"));
      else if (path.equals("/checkexist")) {
        String savename=query(ex).get("savename");
        // getName keeps only the last path element, so the name stays inside the upload folder.
        boolean exists=savename!=null && new File(m_upload,new File(savename).getName()).isFile();
        send(ex,200,exists?"YES":"NO");
      }
      else if (path.startsWith("/files/"))
        sendFile(ex,new File(new File(m_data,"files"),new File(path.substring(7)).getName()));
      else
        send(ex,404,"not found");
    } catch (Exception e) {
      e.printStackTrace();
      send(ex,500,"ERROR "+e);
    }
  }

  /**
   * Pairs without "=" or with an empty name are dropped. A repeated name keeps its last value, and
   * only values are decoded, as UTF-8.
   */
  Map<String,String> query(HttpExchange ex) {
    Map<String,String> params=new HashMap<String,String>();
    String query=ex.getRequestURI().getRawQuery();
    if (query!=null) {
      for (String pair:query.split("&")) {
        int pos=pair.indexOf('=');
        if (pos>0) params.put(pair.substring(0,pos),URLDecoder.decode(pair.substring(pos+1),StandardCharsets.UTF_8));
      }
    }
    return params;
  }

  // the multipart body is read as ISO-8859-1, one char per byte, so the file part keeps its bytes
  void upload(HttpExchange ex) throws IOException {
    String type=ex.getRequestHeaders().getFirst("Content-Type");
    int pos=type==null?-1:type.indexOf("boundary=");
    if (pos==-1) {
      send(ex,400,"no multipart boundary");
      return;
    }
    // Quotes around the boundary are removed.
    String delimiter="\r\n--"+type.substring(pos+9).replace("\"","").trim();
    // The added CRLF lets the first boundary, which starts the body, match the same delimiter as
    // the later ones.
    String body="\r\n"+new String(ex.getRequestBody().readAllBytes(),StandardCharsets.ISO_8859_1);
    Map<String,String> fields=new HashMap<String,String>();
    String fileName=null;
    byte[] fileData=null;
    int start=body.indexOf(delimiter);
    // The closing delimiter is followed by "--", which ends the loop.
    while (start!=-1 && !body.startsWith("--",start+delimiter.length())) {
      // A missing line end gives -1 + 2 = 1, which the check below catches.
      int headersStart=body.indexOf("\r\n",start+delimiter.length())+2;
      int headersEnd=body.indexOf("\r\n\r\n",headersStart);
      int end=body.indexOf(delimiter,headersEnd);
      if (headersStart<2 || headersEnd==-1 || end==-1) break;
      String headers=body.substring(headersStart,headersEnd);
      String value=body.substring(headersEnd+4,end);
      Matcher name=NAME.matcher(headers);
      Matcher file=FILENAME.matcher(headers);
      // Only the first file part is stored. A later one also carries name= and is kept as a text
      // field.
      if (file.find() && fileData==null) {
        fileName=utf8(file.group(1));
        fileData=value.getBytes(StandardCharsets.ISO_8859_1);
      }
      else if (name.find())
        fields.put(utf8(name.group(1)),utf8(value));
      start=end;
    }
    if (fileData==null) {
      send(ex,400,"no file part");
      return;
    }
    // A savename field wins over the sent file name.
    String storeName=new File(fields.containsKey("savename")?fields.get("savename"):fileName).getName();
    File stored=new File(m_upload,storeName);
    // If "scan.pdf" is taken, the names tried next are "1_scan.pdf", "2_scan.pdf" and so on.
    for (int n=1;stored.exists();n++)
      stored=new File(m_upload,n+"_"+storeName);
    Files.write(stored.toPath(),fileData);
    System.out.println("stored "+stored+" ("+fileData.length+" bytes) fields "+fields);
    send(ex,200,"FILE:"+stored.getName());
  }

  static String utf8(String latin1) {
    return new String(latin1.getBytes(StandardCharsets.ISO_8859_1),StandardCharsets.UTF_8);
  }

  void sendFile(HttpExchange ex,File file) throws IOException {
    if (!file.isFile()) {
      send(ex,404,"not found: "+file.getName());
      return;
    }
    ex.getResponseHeaders().set("Content-Disposition","attachment; filename=\""+file.getName()+"\"");
    ex.getResponseHeaders().set("Content-Type",file.getName().endsWith(".txt")?"text/plain; charset=UTF-8":"application/octet-stream");
    byte[] data=Files.readAllBytes(file.toPath());
    // An empty file gives length 0, which HttpServer sends as a chunked body that still ends empty
    // on close.
    ex.sendResponseHeaders(200,data.length);
    try (OutputStream os=ex.getResponseBody()) {
      os.write(data);
    }
  }

  void send(HttpExchange ex,int status,String text) throws IOException {
    byte[] data=text.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type","text/plain; charset=UTF-8");
    ex.sendResponseHeaders(status,data.length);
    try (OutputStream os=ex.getResponseBody()) {
      os.write(data);
    }
  }
}
