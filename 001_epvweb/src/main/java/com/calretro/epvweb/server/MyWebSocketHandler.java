/*
 * Serves Jetty web socket connections that let a client bind itself to a loaded study document and
 * steer its download priorities. Each connection gets a MyWebSocket, which joins the shared set on
 * open and leaves it on close. Its onMessage reads a one-letter command and finds the target
 * document in EPVWebServiceImpl.docs by comparing connections. The 'c' command has to come first:
 * until it stores this connection on a document, the 's', 'i' and 'r' commands match no document.
 */
package com.calretro.epvweb.server;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketHandler;

public class MyWebSocketHandler extends WebSocketHandler {

    /**
     * Copy-on-write, so iterating the set never fails while sockets open and close.
     */
    final Set<MyWebSocket> webSockets;

    public MyWebSocketHandler() {
        super();
        webSockets = new CopyOnWriteArraySet<MyWebSocket>();
    }

    @Override
    public WebSocket doWebSocketConnect(HttpServletRequest request, String protocol) {
        return new MyWebSocket();
    }

    /**
     * A one-mebibyte buffer that is never filled, so it stays zeros; every binary send uses only
     * its first packetsize (32768) bytes.
     */
    byte[] bindata = new byte[1024 * 1024];
    int packetsize = 32 * 1024;

    /**
     * Sends 1000 packets of 32768 bytes, 32,768,000 bytes in all, to one socket on its own thread,
     * which the constructor starts at once.
     */
    class StreamCrap implements Runnable {

        private final MyWebSocket ws;
        Thread runner;

        public StreamCrap(MyWebSocket _ws) {
            ws = _ws;
            runner = new Thread(this, "huh");
            System.out.println(runner.getName());
            runner.start();
        }

        public void run() {
            for (int i = 0; i < 1000; i++) {
                ws.sendBytes(bindata, 0, packetsize);
            }
        }
    }

    private class MyWebSocket implements WebSocket.OnTextMessage {

        private Connection connection;

        public MyWebSocket() {
        }

        public void onOpen(Connection _connection) {
            connection = _connection;
            webSockets.add(this);
        }

        /**
         * Send failures are logged and swallowed, so callers never learn whether the bytes went
         * out.
         */
        public void sendBytes(byte[] data, int from, int len) {
            try {
                connection.sendMessage(data, from, len);
            } catch (IOException x) {
                System.out.println("ws: Error sending binary msg");
                x.printStackTrace();
            }
        }

        public void sendText(String str) {
            try {
                connection.sendMessage(str);
            } catch (IOException x) {
                System.out.println("ws: Error sending text msg");
                x.printStackTrace();
            }
        }

        /**
         * Dispatches on the first character: an empty message makes charAt throw, and unknown
         * letters are ignored.
         */
        public void onMessage(String data) {
            switch (data.charAt(0)) {
                case 't':
                    sendText("pong!");
                    break;
                case 'b':
                    sendBytes(bindata, 0, packetsize);
                    break;
                case 'c':
                    // The rest of the message is the study UID, matched against study 0. A
                    // document that is already claimed is never taken over by a later socket, and
                    // its scheduler is started only after the connection is stored.
                    String uid = data.substring(1);
                    synchronized (EPVWebServiceImpl.docs) {   // one socket claims a study
                        for (ERDocServer doc : EPVWebServiceImpl.docs) {
                            if (doc.GetStudy(0).GetStudyUID().compareTo(uid) == 0 && doc.connection == null) {
                                doc.connection = this.connection;
                                doc.sch.StartNextTask();
                                doc.timeStamp.Update();
                                break;
                            }
                        }
                    }
                    break;
                case 's':
                    for (ERDocServer doc : EPVWebServiceImpl.docs) {
                        if (doc.connection == this.connection) {
                            // The payload is "start,end": "s3,7" gives nStart 3 and nEnd 7 for
                            // study 0. Without a comma, indexOf returns -1 and substring throws.
                            String pri = data.substring(1);
                            int comma = pri.indexOf(',');
                            int nStart = Integer.parseInt(pri.substring(0, comma));
                            int nEnd = Integer.parseInt(pri.substring(comma + 1));
                            doc.SelectorViewPriorities(0, nStart, nEnd);
                            break;
                        }
                    }
                    break;
                case 'i':
                    for (ERDocServer doc : EPVWebServiceImpl.docs) {
                        if (doc.connection == this.connection) {
                            // Same "a,b" form: "i2,15" selects series 2, image 15 of study 0.
                            String pri = data.substring(1);
                            int comma = pri.indexOf(',');
                            int nSeries = Integer.parseInt(pri.substring(0, comma));
                            int nImage = Integer.parseInt(pri.substring(comma + 1));
                            doc.ImageViewPriorities(0, nSeries, nImage);
                            break;
                        }
                    }
                    break;
                case 'r':
                    for (ERDocServer doc : EPVWebServiceImpl.docs) {
                        if (doc.connection == this.connection) {
                            doc.sch.ScratchOne();
                            doc.timeStamp.Update();
                            break;
                        }
                    }
                    break;
            }
        }

        /**
         * Only the set membership is dropped; a document still holding this connection keeps it.
         */
        public void onClose(int closeCode, String message) {
            webSockets.remove(this);
        }
    }
}
