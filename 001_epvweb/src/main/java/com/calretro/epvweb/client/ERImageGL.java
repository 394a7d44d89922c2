/*
 * Puts an image's downloaded pixel blocks on the GPU through the shared WebGL context in
 * EPVWeb.glContext: each block with data becomes one 2D texture, and discarding deletes it again.
 * Texture format follows bytes per voxel: 1 gives ALPHA/UNSIGNED_BYTE, 2 gives
 * RGBA/UNSIGNED_SHORT_4_4_4_4, 3 gives RGB/UNSIGNED_BYTE. Downloads start by queuing an
 * ERImageDownloadTask on a scheduler the caller passes in. Progress is reported as nScheduledBlock
 * out of nBlocks.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.ERImage;
import com.calretro.epvweb.shared.ERSchedulerST;
import com.calretro.epvweb.shared.Matrix4x4f;
import com.calretro.epvweb.shared.Vector3f;
import com.googlecode.gwtgl.array.ArrayBufferView;
import com.googlecode.gwtgl.binding.WebGLRenderingContext;
import com.googlecode.gwtgl.binding.WebGLTexture;

public class ERImageGL extends ERImage {

	public ERImageGL(int n, String sUID, String sFN, int w, int h, float ri, float rs, Vector3f res, int nBytes, int iFrameRef, Vector3f pos, Matrix4x4f orient, float win, float lev) {
		super(EPVWeb.tm, n, sUID, sFN, w, h, ri, rs, res, nBytes, iFrameRef, pos, orient, win, lev);		
	}

	@Override
	public ERImage factory(int n, String sUID, String sFN, int w, int h,
			float ri, float rs, Vector3f res, int nBytes, int iFrameRef,
			Vector3f pos, Matrix4x4f orient, float win, float lev) {		
		return new ERImageGL(n,sUID,sFN,w,h,ri,rs,res, nBytes, iFrameRef, pos, orient, win, lev);
	}


	@Override
	public void CreateTextureForBlock(int cBlock) {	
		// A block whose data has not arrived yet gets no texture, and its handle slot keeps
		// whatever it held before.
		if (m_pBlockDescriptor[cBlock].pData != null){

			GLMutexLock();

			int t_width		= (int) m_pBlockDescriptor[cBlock].texture_size.x;
			int t_height	= (int) m_pBlockDescriptor[cBlock].texture_size.y;

			// The texture is bound to unit 0 so the following parameter and upload calls apply to
			// it.
			m_pTextureHandle[cBlock] = EPVWeb.glContext.createTexture();		
			EPVWeb.glContext.activeTexture(WebGLRenderingContext.TEXTURE0);				
			EPVWeb.glContext.bindTexture(WebGLRenderingContext.TEXTURE_2D,(WebGLTexture)m_pTextureHandle[cBlock]);
			// MIN/MAG filter: LINEAR
			EPVWeb.glContext.texParameteri(WebGLRenderingContext.TEXTURE_2D, 10241, 9729);
			EPVWeb.glContext.texParameteri(WebGLRenderingContext.TEXTURE_2D, 10240, 9729);		

			// 1 byte: ALPHA / UNSIGNED_BYTE
			if (m_nBytesPerVoxel == 1){
				EPVWeb.glContext.texImage2D(WebGLRenderingContext.TEXTURE_2D,0,6406,t_width,t_height,0,6406, 5121, (ArrayBufferView) m_pBlockDescriptor[cBlock].pData);		
			}	
			// 2 bytes: RGBA / UNSIGNED_SHORT_4_4_4_4
			if (m_nBytesPerVoxel == 2){
				// Each 16-bit texel packs four 4-bit channels, matching the Uint16Array the
				// download task builds when BytesPerVoxel is 2. For any other value than 1, 2 or 3
				// the texture is created with no image uploaded.
				EPVWeb.glContext.texImage2D(WebGLRenderingContext.TEXTURE_2D,0,6408,t_width,t_height,0,6408, 32819, (ArrayBufferView) m_pBlockDescriptor[cBlock].pData);		
			}
			// 3 bytes: RGB / UNSIGNED_BYTE
			if (m_nBytesPerVoxel == 3){
				EPVWeb.glContext.texImage2D(WebGLRenderingContext.TEXTURE_2D,0,6407,t_width,t_height,0,6407,5121, (ArrayBufferView) m_pBlockDescriptor[cBlock].pData);		
			}			
			GLMutexUnlock();						
		}
	}

	@Override
	public void DiscardTextureForBlock(int cBlock) {
		// Deletes the GL texture; the handle stays in m_pTextureHandle.
		EPVWeb.glContext.deleteTexture((WebGLTexture)m_pTextureHandle[cBlock]);
	}

	private void GLMutexUnlock() {
	}

	private void GLMutexLock() {
	}
	
	@Override
	public void ScheduleDownload() {
		
	}
	
	public void ScheduleDownload(ERSchedulerST sch) {
		  // The task gets the negated image priority, e.g. image priority 5 becomes task priority
		  // -5.
		  m_pDownloadTask = new ERImageDownloadTask(this, -m_nPriority);
		  sch.AddTask(m_pDownloadTask);
	}
	
	@Override
	public int GetCompletionCurrent() {		
		return nScheduledBlock;
	}

	@Override
	public int GetCompletionTotal() {
		return nBlocks;
	}
	

	/**
	 * Status 2 marks the block as downloaded, after 0 (not loaded) and 1 (being loaded) used by
	 * the download task; nScheduledBlock is the counter GetCompletionCurrent reports.
	 */
	public void BlockDownloaded(int nBlock) {
		IncProcessed(m_pBlockDescriptor[nBlock].GetDataSizeInBytes());
		m_pBlockDescriptor[nBlock].status = 2;		
		nScheduledBlock++;
		if (!MoreToDownload())
			DownloadComplete();
		
	}
}
