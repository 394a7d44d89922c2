/*
 * Keeps one frame's stored pixels on the server and turns each texture block into a websocket
 * message. ScheduleDownload queues an ERSendTask on the owning study's scheduler, and that task
 * calls BlockMessage for the next block. factory hands the same pixel array and source size to
 * each image it creates, so they all sample these pixels.
 */
package com.calretro.epvweb.server;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.calretro.epvweb.shared.ERImage;
import com.calretro.epvweb.shared.JTextureBlock;
import com.calretro.epvweb.shared.Matrix4x4f;
import com.calretro.epvweb.shared.Vector3f;

// An image (or its thumbnail) on the server: the stored pixels of one frame, cut into blocks.
public class ERImageServer extends ERImage {

    final Object m_pixels;  // byte[] (1 or 3 bytes a pixel) or short[] (unsigned 16-bit words)
    final int m_nSrcWidth;  // size of the stored pixels; a thumbnail samples its full image's
    final int m_nSrcHeight;

    public ERImageServer(int n, String sUID, String sFN, int w, int h, float ri, float rs, Vector3f res, int nBytes,
            int iFrameRef, Vector3f pos, Matrix4x4f orient, float win, float lev, Object pixels, int srcW, int srcH) {
        super(null, n, sUID, sFN, w, h, ri, rs, res, nBytes, iFrameRef, pos, orient, win, lev);
        m_pixels = pixels;
        m_nSrcWidth = srcW;
        m_nSrcHeight = srcH;
    }

    @Override
    public ERImage factory(int n, String sUID, String sFN, int w, int h,
            float ri, float rs, Vector3f res, int nBytes, int iFrameRef,
            Vector3f pos, Matrix4x4f orient, float win, float lev) {
        return new ERImageServer(n, sUID, sFN, w, h, ri, rs, res, nBytes, iFrameRef, pos, orient, win, lev,
                m_pixels, m_nSrcWidth, m_nSrcHeight);
    }

    ERDocServer GetDoc() {
        return (ERDocServer) GetParentSeries().GetParentStudy().GetParentDoc();
    }

    @Override
    public void ScheduleDownload() {
        m_pDownloadTask = new ERSendTask(this, -m_nPriority);
        GetDoc().sch.AddTask(m_pDownloadTask);
    }

    // websocket message: int32 series, image, chunk (-111 = thumbnail), then the block's texels, little-endian
    byte[] BlockMessage(JTextureBlock tb) {
        int tw = (int) tb.texture_size.x, w = (int) tb.data_size.x, h = (int) tb.data_size.y;
        int x0 = (int) tb.tile_pos.x, y0 = (int) tb.tile_pos.y;
        int b = m_nBytesPerVoxel;
        // A 12-byte header, then texel space for the whole texture_size; texels outside data_size
        // stay zero because allocate zero-fills.
        ByteBuffer buf = ByteBuffer.allocate(12 + tw * (int) tb.texture_size.y * b).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(GetParentSeries().nOrdinal).putInt(nOrdinal).putInt(IsThumb() ? -111 : tb.ordinal);
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                // Nearest sampling from sizeX x sizeY to the stored size, multiplying before the
                // integer division: with 512 stored columns and sizeX 128, column 10 reads source
                // column 10*512/128 = 40.
                int p = (y0 + j) * m_nSrcHeight / sizeY * m_nSrcWidth + (x0 + i) * m_nSrcWidth / sizeX;
                // Rows are spaced by the texture width tw, not the data width w, so each row lands
                // at its slot in the texture.
                buf.position(12 + (j * tw + i) * b);
                if (b == 2) {
                    buf.putShort(((short[]) m_pixels)[p]);
                } else {
                    buf.put((byte[]) m_pixels, p * b, b);
                }
            }
        }
        return buf.array();
    }
}
