// Stand-in for the browser's Java plug-in that hosted the 002_clients applets: shows one applet
// in a window and hands it its parameters, code base and document base, and an AppletContext
// whose showDocument prints the URL it is asked to open.
// Usage: java applethost.AppletHost <applet class> [name=value ...]
// The parameters "width" and "height" (default 800x600) size the applet as the applet tag did;
// "codebase" and "documentbase" set those URLs (default: the working folder).
package applethost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

@SuppressWarnings("removal")
public class AppletHost implements AppletStub, AppletContext {
  Applet m_applet;
  Map<String,String> m_params=new HashMap<String,String>();
  boolean m_active=false;

  public static void main(String[] args) throws Exception {
    final AppletHost host=new AppletHost();
    for (int i=1;i<args.length;i++) {
      int pos=args[i].indexOf('=');
      if (pos>0) host.m_params.put(args[i].substring(0,pos).toLowerCase(),args[i].substring(pos+1));
    }
    host.m_applet=(Applet)Class.forName(args[0]).getDeclaredConstructor().newInstance();
    host.m_applet.setStub(host);
    final int width=Integer.parseInt(host.getParameterOr("width","800"));
    final int height=Integer.parseInt(host.getParameterOr("height","600"));
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        JFrame frame=new JFrame(args[0]);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        host.m_applet.setPreferredSize(new Dimension(width,height));
        frame.add(host.m_applet);
        frame.pack();
        frame.setVisible(true);
      }
    });
    // as in the plug-in, init and start run outside the event thread
    host.m_applet.init();
    host.m_active=true;
    host.m_applet.start();
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        host.m_applet.validate();
        host.m_applet.repaint();
      }
    });
  }

  String getParameterOr(String name,String defaultValue) {
    String value=getParameter(name);
    return value!=null?value:defaultValue;
  }

  URL getURLParameter(String name) {
    try {
      String value=getParameter(name);
      return value!=null?new URL(value):new File(System.getProperty("user.dir")).toURI().toURL();
    } catch (Exception e) {
      throw new IllegalArgumentException(name+": "+e);
    }
  }

  // AppletStub
  public boolean isActive() { return m_active; }
  public URL getDocumentBase() { return getURLParameter("documentbase"); }
  public URL getCodeBase() { return getURLParameter("codebase"); }
  public String getParameter(String name) { return m_params.get(name.toLowerCase()); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width,int height) { }

  // AppletContext
  public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
  public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
  public Applet getApplet(String name) { return m_applet; }
  public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(m_applet)); }
  public void showDocument(URL url) { showDocument(url,"_self"); }
  public void showDocument(URL url,String target) {
    System.out.println("showDocument "+target+" "+url);
    System.out.flush();
  }
  public void showStatus(String status) { System.out.println("status "+status); }
  // no applet keeps streams in its context
  public void setStream(String key,InputStream stream) { }
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
