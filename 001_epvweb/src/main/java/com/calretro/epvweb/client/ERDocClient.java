/*
 * Client-side study document that parses the descriptor and then streams image blocks over a
 * WebSocket. InitAllImages sets up thumbnails and priorities, then opens the socket with a
 * "c"+study-UID message. Each binary message carries series, image and chunk numbers, and
 * BlockReceived stores its pixels in the matching block. Priority messages wait in pendingMsg
 * until the socket opens.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.ERDoc;
import com.calretro.epvweb.shared.ERSeries;
import com.calretro.epvweb.shared.ERStudy;
import com.calretro.epvweb.shared.JTextureBlock;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.user.client.Window;
import com.googlecode.gwtgl.array.ArrayBuffer;
import com.googlecode.gwtgl.array.Uint16Array;
import com.googlecode.gwtgl.array.Uint8Array;

public class ERDocClient extends ERDoc {

	public ERDocClient(String strFullURL) {
		super(strFullURL);
	}

	@Override
	public boolean InitFromXML(String xml,String strServerID) {
		// Succeeds only when the parser accepts the XML and at least one study was added.
		boolean bResult = false;
		ERParserClient parser = new ERParserClient(this,strServerID);
		if (parser.parse(xml)) {
			bResult = (NumStudies()>0);
		}
		return bResult;
	}

	/**
	 * Holds only the latest unsent message; a later priority call overwrites an earlier one before
	 * the socket opens.
	 */
	String pendingMsg=null;

	/**
	 * Called from the socket's onopen after the prefix is sent, so the pending message follows it;
	 * later messages then go out directly.
	 */
	public static void SocketOpened(ERDocClient pDoc,JavaScriptObject ws) {
		pDoc.webSocket=ws;
		if (pDoc.pendingMsg!=null) {
			pDoc.WebSocketSend(ws,pDoc.pendingMsg);
		}
		pDoc.pendingMsg=null;
	}
	
	public static void SocketError(int errorCode) {
		Window.alert("Error in websocket communication.\nYou may be using an unsupported browser.");
		return;
	}
		
	/**
	 * Each null from study, series, image or block descriptor silently drops the block.
	 */
	public static void BlockReceived(ERStudy pStudy,int nSeries,int nImage,int nChunk,ArrayBuffer arrayBuffer) {

		if (pStudy!=null) {
			ERSeries ser = pStudy.GetSeries(nSeries);

			if (ser!=null) {
				ERImageGL img = (ERImageGL) ser.GetImage(nImage);

				if (img!=null) {

					// -111 marks a thumbnail block
					if (nChunk==-111) {
						img = (ERImageGL)img.GetThumbnail();
						// A thumbnail block is stored as block 0 of the thumbnail image.
						nChunk=0;
					}

					JTextureBlock tb = img.GetBlockDescriptor(nChunk);

					if (tb!=null) {

						// Debug text such as "2,5,T" for a thumbnail or "2,5,3" for chunk 3.
						ERViewMobile.dbg=Integer.toString(nSeries)+","+Integer.toString(nImage)+",";
						if (img.IsThumb()) {
							ERViewMobile.dbg += "T";
						} else {
							ERViewMobile.dbg += Integer.toString(nChunk);
						}

						// Two bytes per voxel give a 16-bit view; any other value gives a byte
						// view over the same buffer.
						if (tb.owner.BytesPerVoxel()==2) {
							tb.pData=Uint16Array.create(arrayBuffer);
						} else {
							tb.pData=Uint8Array.create(arrayBuffer);
						}

						img.BlockDownloaded(tb.ordinal);


					}
				}
			}
		}

	}

	public native void WebSocketSend(JavaScriptObject socket,String message) /*-{
		socket.send(message);
	}-*/;

	/**
	 * Each binary message starts with three 32-bit integers (series, image, chunk). The payload
	 * after byte 12 is copied into its own ArrayBuffer before BlockReceived runs, and each block
	 * is answered with "r". Text messages are shown in an alert.
	 */
	public native void ConnectToStreamingSocket(ERDocClient doc,ERStudy study,String prefix,String url) /*-{
				var socket = new WebSocket(url);
				socket.binaryType = "arraybuffer";

				socket.onopen = function(event) {
					socket.send(prefix);
					@com.calretro.epvweb.client.ERDocClient::SocketOpened(Lcom/calretro/epvweb/client/ERDocClient;Lcom/google/gwt/core/client/JavaScriptObject;)(doc,socket);
				};
				socket.onerror = function(event) {
					@com.calretro.epvweb.client.ERDocClient::SocketError(I)(0);
				};

				socket.onmessage = function (event) {
					if (event.data instanceof ArrayBuffer) {

						var view = new Int32Array(event.data);

						var nSeries = view[0];
						var nImage = view[1];
						var nChunk = view[2];

						view = view.slice(3);

						if (view instanceof ArrayBuffer == false) {
							view = view.buffer.slice(view.byteOffset,view.byteOffset + view.byteLength);
						}

						@com.calretro.epvweb.client.ERDocClient::BlockReceived(Lcom/calretro/epvweb/shared/ERStudy;IIILcom/googlecode/gwtgl/array/ArrayBuffer;)(study,nSeries,nImage,nChunk,view);
						socket.send("r");
					} else {
						alert(event.data);
					}
				};

			}-*/;

	/**
	 * Reads a port number that the page sets as a window global.
	 */
	public static native int getJettyPort() /*-{
		return $wnd.JETTY_PORT ;
	}-*/;

	
	JavaScriptObject webSocket = null;

	@Override
	public void InitAllImages() {

		int i,j,k;

		// FindPIPs runs in a second pass, after every series in the study has its thumbnails set
		// up.
		for (i=0;i<NumStudies();i++) {
			for (j=0;j<GetStudy(i).NumSeries();j++) {
				GetStudy(i).GetSeries(j).ReadjustImgPriorities(0);
				for (k=0;k<GetStudy(i).GetSeries(j).NumImages();k++) {
					GetStudy(i).GetSeries(j).GetImage(k).InitThumb();
				}
			}
			for (j=0;j<GetStudy(i).NumSeries();j++) {
				GetStudy(i).GetSeries(j).FindPIPs();
			}
		}

		String wsurl = "";
		// "https:" contains an s and selects wss; "http:" does not and selects ws.
		if (Window.Location.getProtocol().contains("s")) {
			wsurl += "wss://"; 
		} else {
			wsurl += "ws://";			
		}
				
			
		int port = getJettyPort();
		wsurl += Window.Location.getHostName()+":"+port+"/";
					
		// Only study 0 is streamed.
		ConnectToStreamingSocket(this,GetStudy(0),new String("c")+GetStudy(0).GetStudyUID(),wsurl);
		
	}

	// Send selector view priorities to the server
	public void SelectorViewPriorities(int nStudy,int nStart,int nEnd) {
		if (webSocket!=null) {
			// Example: nStart 0 and nEnd 11 send "s0,11".
			String msg = "s"+nStart+","+nEnd;
			WebSocketSend(webSocket,msg);
		} else {
			pendingMsg="s"+nStart+","+nEnd;
		}
	}

	// Send image view priorities to the server
	public void ImageViewPriorities(int nStudy,int nSeries,int nImage) {
		if (webSocket!=null) {
			// Example: series 3 and image 7 send "i3,7".
			String msg = "i"+nSeries+","+nImage;
			WebSocketSend(webSocket,msg);
		} else {
			pendingMsg="i"+nSeries+","+nImage;
		}
	}

}
