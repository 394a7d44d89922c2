/*
 * Downloads one texture block of an image per scheduled run as raw bytes over HTTP, stores them on
 * the block as a 16-bit or 8-bit typed array, and reschedules a new task while the image reports
 * more to download. Run picks the next block and DownloadBlock sends a GET whose query carries the
 * frame request and the block's tile rectangle. The browser's load handler routes through the
 * static RawDownloadSuccess or RawDownloadFail, and both paths end in Finished. Finished adds the
 * block's size to the image's progress and calls DownloadComplete once nothing remains.
 * ACTIVEDOWNLOADS is shared by all tasks.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.ERSchedulable;
import com.calretro.epvweb.shared.JTextureBlock;
import com.google.gwt.user.client.Window;
import com.googlecode.gwtgl.array.ArrayBuffer;
import com.googlecode.gwtgl.array.Uint16Array;
import com.googlecode.gwtgl.array.Uint8Array;

import java.util.HashSet;

public class ERImageDownloadTask extends ERSchedulable {
	ERImageGL img;
	JTextureBlock textureBlock;
		
	public ERImageDownloadTask(ERImageGL _img, int priority) {		  
	  img	 = _img;	 	  
	  m_nPriority = priority;
	}
	
	/**
	 * Holds each RawBlockDownload from its construction until its request finishes; the static
	 * callbacks remove it before handing on the result.
	 */
	static HashSet<RawBlockDownload> ACTIVEDOWNLOADS = new HashSet<RawBlockDownload>(); 
	
	static void RawDownloadFail(RawBlockDownload db){
		ACTIVEDOWNLOADS.remove(db);
		db.onFailure();
	}
	static void RawDownloadSuccess(RawBlockDownload db, ArrayBuffer ab){
		ACTIVEDOWNLOADS.remove(db);		
		db.onSuccess(ab);
	}
	
	class RawBlockDownload {
			
		final JTextureBlock tb;
		final ERImageDownloadTask task;
		
		public RawBlockDownload(JTextureBlock _tb, ERImageDownloadTask _task){
			tb		= _tb;
			task	= _task;						
			ACTIVEDOWNLOADS.add(this);
		}
		
		public void onFailure(){
			Window.alert("raw image download error");
			task.Finished();
		}
		
	    public void onSuccess(ArrayBuffer arrayBuffer){
	    	task.Finished();
	    	
			 if (tb.owner.BytesPerVoxel() == 2) {
				tb.pData = Uint16Array.create(arrayBuffer);				 
			} else {
				tb.pData = Uint8Array.create(arrayBuffer);						
			}
	    }	
	    
	    /**
	     * Only a load with status 200 counts as success; any other status on load goes to
	     * RawDownloadFail.
	     */
	    public native void DownloadArrayBuffer(RawBlockDownload downloader, String url)/*-{					
			var xhr = new XMLHttpRequest();
			xhr.open("GET",url);
			xhr.responseType = "arraybuffer";
			xhr.onload = function () {
		        if (this.status == 200) {
		        	@com.calretro.epvweb.client.ERImageDownloadTask::RawDownloadSuccess(Lcom/calretro/epvweb/client/ERImageDownloadTask$RawBlockDownload;Lcom/googlecode/gwtgl/array/ArrayBuffer;)(downloader, xhr.response);				    		        
		        } else {
		        	@com.calretro.epvweb.client.ERImageDownloadTask::RawDownloadFail(Lcom/calretro/epvweb/client/ERImageDownloadTask$RawBlockDownload;)(downloader);				        
		        }
		    };
		    xhr.send();

	    }-*/;
	}
	
	/**
	 * Only a block in status 0 is requested; setting it to 1 first keeps a later run from
	 * requesting the same block again. Example: tile_pos (256,0) and texture_size (256,256) append
	 * "&x=256&y=0&w=256&h=256"; the float casts truncate toward zero.
	 */
	void DownloadBlock(JTextureBlock tb){		
		// 0 = not loaded, 1 = being loaded
		if (tb.status == 0){			
				tb.status	= 1;

				String imgQuery = "/cases/frame.jsp?f=" + img.AssembleFrameRequest();
				int x	= (int) tb.tile_pos.x;
				int y 	= (int) tb.tile_pos.y;
				int w	= (int) tb.texture_size.x;
				int h	= (int) tb.texture_size.y;
				imgQuery = imgQuery + "&x=" + x + "&y=" + y + "&w=" + w + "&h=" + h;
				
				RawBlockDownload bd = new RawBlockDownload(tb, this);
				bd.DownloadArrayBuffer(bd,imgQuery);
		}
	}
	
	@Override
	public void Run() {
		// textureBlock may be null, in which case nothing is downloaded but the image can still be
		// rescheduled below. The debug text reads e.g. "3,12,(5)" followed by "T" for a thumbnail
		// or the block ordinal.
		textureBlock = img.GetNextBlockToDownload();
		ERViewMobile.dbg = img.GetParentSeries().nOrdinal + "," + img.nOrdinal + ",(" + img.GetPriority() +")";
		
		if (img.IsThumb()) ERViewMobile.dbg += "T"; else if (textureBlock != null) ERViewMobile.dbg += textureBlock.ordinal;				
		
		if (textureBlock != null)
			DownloadBlock(textureBlock);

		// A new task is queued without waiting for this block's request to finish, so requests for
		// several blocks can be in flight at once.
		if (img.MoreToDownload()) img.ScheduleDownload(m_pScheduler);
	}
		
	@Override
	public void Finished(){	
		ERViewMobile.dbg = "";
		if (textureBlock != null){
			img.IncProcessed(textureBlock.GetDataSizeInBytes());
		}
		if (!img.MoreToDownload()){
			img.DownloadComplete();
		}
		super.Finished();
	}
	
	
}
