package com.calretro.epvweb.server;

import com.calretro.epvweb.shared.ERDoc;
import com.calretro.epvweb.shared.ERTimeStamp;

import org.eclipse.jetty.websocket.WebSocket.Connection;

// A study held by the server: its images' pixels and the socket they are streamed over.
public class ERDocServer extends ERDoc {

    public volatile Connection connection = null;   // bound by the client's 'c' command
    public ERPumpScheduler sch;                     // send tasks, acknowledged by 'r'
    public ERTimeStamp timeStamp;                   // last activity

    public ERDocServer(String strFullURL) {
        super(strFullURL);
    }
}
