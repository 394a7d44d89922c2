/*
 * Represents one frame of a series as a single-slice volume and tracks what fetching it needs:
 * download status, byte progress, a scheduling priority and a reduced thumbnail copy of itself.
 * InitThumb builds the thumbnail through Thumbify and factory. ModifyPriority recomputes the
 * image's and the thumbnail's priorities from the distance to the visible image and passes the
 * negated value to the download task. Blocks are fetched by a ring search outward from a center
 * block that CameraLookingFrom moves and FindNextToDownload walks.
 */
package com.calretro.epvweb.shared;

public class ERImage extends JVolume {

    public enum EImgStatus {

        READY, THUMB_READY, DOWNLOADING, THUMB_DOWNLOADING, DECOMPRESSING, THUMB_DECOMPRESSING,
        FAILED_DOWNLOAD, FAILED_DECOMPRESSION, STOPPED
    }
    /**
     * Images start DOWNLOADING and thumbnails THUMB_DOWNLOADING; IsThumb tells the two apart by
     * this status alone.
     */
    EImgStatus m_DownloadStatus;
    int m_iFrameNum;
    ERSeries m_pParentSeries;
    String m_strObjUID;
    String m_strObjFileName;
    int m_nNeedBytes;
    protected int m_nPriority;
    int m_nProcessed;
    float m_fDownloadRate;
    float m_fDefaultWindow;
    float m_fDefaultLevel;

    int m_iFrameRef;

    protected ERSchedulable m_pDownloadTask;

    public int nOrdinal;

    /**
     * Null until InitThumb runs, and NothingYet dereferences it.
     */
    ERImage m_spThumbnail = null;

    public ERImage(JTextureManager _tm, int n, String strObjUID, String strObjFileName,
            int nWidth, int nHeight,
            float rescaleIntercept, float rescaleSlope,
            Vector3f resolution, int bpp, int iFrameRef,
            Vector3f position, Matrix4x4f orientation,
            float wwindow, float wlevel) {
        // The argument after 0 is 0xFFFF for 2-byte pixels and 0xFF otherwise.
        super(_tm, bpp, nWidth, nHeight, 1, 1,
                resolution, orientation, position,
                0, bpp == 2 ? 0xFFFF : 0xFF, rescaleIntercept, rescaleSlope, 0.0f, 0.0f, true);
        m_iFrameNum = n;
        m_strObjUID = strObjUID;
        m_strObjFileName = strObjFileName;
        m_iFrameRef = iFrameRef;

        m_fDefaultWindow = wwindow;
        m_fDefaultLevel = wlevel;

        m_pParentSeries = null;
        m_DownloadStatus = EImgStatus.DOWNLOADING;
        m_nProcessed = 0;
        m_nPriority = ER_PRI_IMG_DOWN_BASE;
        m_fDownloadRate = 0;
        // For example, 512 x 512 at 2 bytes gives 524288.
        m_nNeedBytes = nWidth * nHeight * bpp;
    }

    /**
     * nOrdinal is used as the distance, so image 0 counts as visible. A thumbnail at ordinal 3
     * gets 500 + 50 + round(480 / 6) = 630.
     */
    public void InitThumb() {
        m_spThumbnail = Thumbify();
        m_spThumbnail.ModifyPriority(nOrdinal);
        m_spThumbnail.ScheduleDownload();
    }

    /**
     * Thumbify builds through this method, so a subclass that overrides it gets thumbnails of its
     * own type.
     */
    public ERImage factory(int n, String strObjUID, String strObjFileName,
            int nWidth, int nHeight,
            float rescaleIntercept, float rescaleSlope,
            Vector3f resolution, int bpp, int iFrameRef,
            Vector3f position, Matrix4x4f orientation,
            float wwindow, float wlevel) {
        return new ERImage(
                TM,
                n, strObjUID, strObjFileName,
                nWidth, nHeight,
                rescaleIntercept, rescaleSlope,
                resolution, bpp, iFrameRef,
                position, orientation,
                wwindow, wlevel);
    }

    public ERImage GetThumbnail() {
        return m_spThumbnail;
    }

    public int GetFrameRef() {
        return m_iFrameRef;
    }

    public int GetPriority() {
        return m_nPriority;
    }

    public ERImage Thumbify() {
        final int cxThumb = 128;
        final int cyThumb = 128;
        int cxImg;
        int cyImg;
        cxImg = cxThumb;
        cyImg = cyThumb;

        // Keeps the aspect ratio inside 128 x 128 using integer division: 512 x 256 gives 128 x
        // 64, and square images stay 128 x 128.
        if (sizeX > sizeY) {
            cyImg = cyThumb * sizeY / sizeX;
        } else if (sizeY > sizeX) {
            cxImg = cxThumb * sizeX / sizeY;
        }

        // Pixel spacing grows by the shrink factor, so the physical extent is kept; in the example
        // both spacings are multiplied by 4.
        float sx = resolution.x * sizeX / cxImg;
        float sy = resolution.y * sizeY / cyImg;

        ERImage pThumb = factory(
                m_iFrameNum, m_strObjUID, m_strObjFileName,
                cxImg, cyImg,
                rescaleIntercept, rescaleSlope,
                new Vector3f(sx, sy, 1.0f), //resolution
                m_nBytesPerVoxel,
                m_iFrameRef,
                position, orientation,
                m_fDefaultWindow, m_fDefaultLevel);

        pThumb.SetParentSeries(GetParentSeries());
        pThumb.m_nPriority = ER_PRI_THN_DOWN_BASE;
        pThumb.m_DownloadStatus = EImgStatus.THUMB_DOWNLOADING;
        pThumb.nOrdinal = nOrdinal;
        return pThumb;
    }

    String GetObjectUID() {
        return m_strObjUID;
    }

    public void SetParentSeries(ERSeries pSer) {
        m_pParentSeries = pSer;
    }

    public ERSeries GetParentSeries() {
        return m_pParentSeries;
    }

    public ERImage GetNextImage() {
        // Relies on nOrdinal being this image's index in the parent series.
        if (m_pParentSeries != null
                && nOrdinal < m_pParentSeries.NumImages() - 1) {
            return m_pParentSeries.GetImage(nOrdinal + 1);
        }
        return null;
    }

    public ERImage GetPrevImage() {
        if (m_pParentSeries != null && nOrdinal > 0) {
            return m_pParentSeries.GetImage(nOrdinal - 1);
        }
        return null;
    }

    public boolean IsSpatiallyCorelated(ERImage pImg) {
        // Needs equal size, spacing and frame reference, and normals whose dot product is at least
        // 0.95, which for unit normals is within about 18 degrees.
        return (sizeX == pImg.sizeX
                && sizeY == pImg.sizeY
                && resolution.x == pImg.resolution.x
                && resolution.y == pImg.resolution.y
                && m_iFrameRef == pImg.m_iFrameRef
                && !(GetUntransformedNormal().dot(pImg.GetUntransformedNormal())
                < 0.95f));
    }

    public boolean IsProbablyMonochrome1() {
        return m_fDefaultWindow < 0 && rescaleSlope < 0;
    }

    public float GetDefaultWLWindow() {
        return m_fDefaultWindow;
    }

    public float GetDefaultWLLevel() {
        return m_fDefaultLevel;
    }

    public boolean IsDownloaded() {
        return (m_DownloadStatus == EImgStatus.READY
                || m_DownloadStatus == EImgStatus.THUMB_READY);
    }

    public boolean IsDecompressing() {
        return (m_DownloadStatus == EImgStatus.DECOMPRESSING
                || m_DownloadStatus == EImgStatus.THUMB_DECOMPRESSING);
    }

    public boolean IsThumb() {
        return (m_DownloadStatus == EImgStatus.THUMB_DOWNLOADING
                || m_DownloadStatus == EImgStatus.THUMB_READY
                || m_DownloadStatus == EImgStatus.THUMB_DECOMPRESSING);
    }

    public boolean NothingYet() {
        return (!IsDownloaded() && !m_spThumbnail.IsDownloaded());
    }

    int IsFailed() {
        if (m_DownloadStatus == EImgStatus.FAILED_DECOMPRESSION) {
            return 2;
        }
        if (m_DownloadStatus == EImgStatus.FAILED_DOWNLOAD) {
            return 1;
        }
        return 0;
    }

    public String AssembleFrameRequest() {
        // Study UID "S", file "f" and frame 3 give "S/f_3.raw", or "S/f_3.128x128t.raw" while the
        // thumbnail is still downloading.
        String request = GetParentSeries().GetParentStudy().GetStudyUID()
                + "/"
                + m_strObjFileName
                + "_"
                + Integer.toString(m_iFrameNum);
        if (m_DownloadStatus == EImgStatus.THUMB_DOWNLOADING) {
            request = request + ".128x128t";
        }
        return request + ".raw";
    }

    public void ScheduleDownload() {
    }

    public int GetCompletionCurrent() {
        return m_nProcessed;
    }

    public int GetCompletionTotal() {
        return m_nNeedBytes;
    }

    public float GetCompletionRate() {
        return m_fDownloadRate;
    }

    public void ModifyPriority(int nDistance) {
        if (IsDownloaded()) {
            return;
        }
        if (m_spThumbnail != null) {
            m_spThumbnail.ModifyPriority(nDistance);
        }
        // A negative distance adds nothing and distance 0 adds 500. A positive distance d adds 50
        // plus 480 / (d + 3), rounded, so d = 1 gives 170 and d = 2 gives 146.
        int nPrImageRead = PRIORMOD_READ_IMG_CLOSED;
        int nPriorMod = 0;
        if (nDistance == 0) {
            nPrImageRead = PRIORMOD_READ_IMG_VISIBLE;
        } else if (nDistance > 0) {
            // neighbour bonus falls off with distance from the visible image
            nPriorMod = (int) ((double) (PRIORMOD_NEIGHBOUR_FACTOR * PRIORMOD_NEIGHBOUR_LEVEL)
                    / (nDistance + PRIORMOD_NEIGHBOUR_FACTOR - 1) + 0.5);
            nPrImageRead = PRIORMOD_READ_IMG_OPENED + nPriorMod;
        }
        int nBasePriority = ER_PRI_IMG_DOWN_BASE;
        // Thumbnails use base 500 instead of 250; an image at distance 1 ends at 250 + 170 = 420.
        if (m_DownloadStatus == EImgStatus.THUMB_DOWNLOADING) {
            nBasePriority = ER_PRI_THN_DOWN_BASE;
            // first thumbnail of a series is treated as a close neighbour
            if (nDistance < 0 && nOrdinal == 0) {
                nPriorMod = (int) ((double) (PRIORMOD_NEIGHBOUR_FACTOR * PRIORMOD_NEIGHBOUR_LEVEL)
                        / (1 + PRIORMOD_NEIGHBOUR_FACTOR - 1) + 0.5);
                nPrImageRead = PRIORMOD_READ_IMG_OPENED + nPriorMod;
            }
        }
        int nPriorityNew = nBasePriority + nPrImageRead;
        // The task is updated only on a real change, and it gets the negated value.
        if (m_nPriority != nPriorityNew) {
            m_nPriority = nPriorityNew;
            if (m_pDownloadTask != null) {
                m_pDownloadTask.SetPriority(-m_nPriority);
            }
        }
    }

    protected int nScheduledBlock = 0;
    int    nCenterX                ,nCenterY;
    /**
     * -1 means no center has been chosen yet; otherwise this is the ring being searched.
     */
    int    nLayer = -1;

    public void CameraLookingFrom(Vector3f camPos) {
        Vector3f voxPos = WorldSpaceToVoxelSpace(camPos);
        // The cast happens before the division, so voxel x 300.7 gives 300 / 128 = block 2.
        int nNewCenterX = (int) voxPos.x / 128;
        int nNewCenterY = (int) voxPos.y / 128;
        // A new center restarts the search at ring 0; an unchanged center keeps the ring reached
        // so far.
        if (nNewCenterX != nCenterX || nNewCenterY != nCenterY || nLayer < 0) {
            nCenterX = nNewCenterX;
            nCenterY = nNewCenterY;
            nLayer = 0;
        }
    }

    // searches square rings of blocks outward from the center for one still waiting
    JTextureBlock FindNextToDownload() {
        JTextureBlock tb = null;
        // With no camera yet, the grid's middle block is the center: 5 columns and 4 rows give
        // block 2, 2.
        if (nLayer < 0) {
            nLayer = 0;
            nCenterX = blockcols / 2;
            nCenterY = blockrows / 2;
        }
        // Ring 0 is checked once and the layer advances even on success, so later calls go
        // straight to ring 1.
        if (nLayer == 0) {
            nLayer = 1;
            tb = BlockAt(nCenterX, nCenterY);
            if (tb != null && tb.IsWaiting()) {
                return tb;
            }
        }
        int max = Math.max(blockcols, blockrows);
        // nLayer persists across calls, so after a hit the next call rescans the same ring and
        // skips blocks that are no longer waiting.
        while (nLayer < max) {
            // Ring L is the square border from (cx-L, cy-L) to (cx+L, cy+L). The first loop covers
            // the top and bottom rows, the second the side columns without corners, 8L blocks in
            // all.
            int x = nCenterX - nLayer;
            int y = nCenterY - nLayer;
            for (int i = 0; i < 2 * nLayer + 1; i++) {
                tb = BlockAt(x + i, y);
                if (tb != null && tb.IsWaiting()) {
                    return tb;
                }
                tb = BlockAt(x + i, y + 2 * nLayer);
                if (tb != null && tb.IsWaiting()) {
                    return tb;
                }
            }
            for (int i = 1; i < 2 * nLayer; i++) {
                tb = BlockAt(x, y + i);
                if (tb != null && tb.IsWaiting()) {
                    return tb;
                }
                tb = BlockAt(x + 2 * nLayer, y + i);
                if (tb != null && tb.IsWaiting()) {
                    return tb;
                }
            }
            nLayer++;
        }

        // Once the rings reach the larger grid dimension, nothing is found until CameraLookingFrom
        // resets the layer.
        return null;
    }

    public JTextureBlock GetNextBlockToDownload() {
        JTextureBlock ret = null;
        if (MoreToDownload()) {
            ret = FindNextToDownload();
            // Counts even when no waiting block was found, so MoreToDownload turns false after
            // GetNumBlocks calls.
            nScheduledBlock++;
        }
        return ret;
    }

    public boolean MoreToDownload() {
        return (nScheduledBlock < GetNumBlocks());
    }

    public void DownloadComplete() {
        // Only the two downloading states change; failed, stopped or decompressing states stay as
        // they are.
        if (m_DownloadStatus == EImgStatus.DOWNLOADING) {
            m_DownloadStatus = EImgStatus.READY;
        }
        if (m_DownloadStatus == EImgStatus.THUMB_DOWNLOADING) {
            m_DownloadStatus = EImgStatus.THUMB_READY;
        }
    }

    public void IncProcessed(int nBytes) {
        m_nProcessed += nBytes;
    }

    static int ER_PRI_IMG_DOWN_BASE = 250;  // base download priorities for images and thumbnails
    static int ER_PRI_THN_DOWN_BASE = 500;
    static int PRIORMOD_READ_NULL = 0;
    static int PRIORMOD_READ_THN_DESELECTED = 0;
    static int PRIORMOD_READ_THN_SELECTED = 10;
    static int PRIORMOD_READ_THN_MAINSEL = 20;
    static int PRIORMOD_READ_OUTOFPANEL = 0;
    static int PRIORMOD_READ_INTHEPANEL = 2;
    static int PRIORMOD_READ_THUMBNAIL = 0;
    static int PRIORMOD_READ_MAINTHUMB = 5;
    static int PRIORMOD_READ_IMG_CLOSED = 0;
    static int PRIORMOD_READ_IMG_OPENED = 50;
    static int PRIORMOD_READ_IMG_VISIBLE = 500;
    static int PRIORMOD_NEIGHBOUR_FACTOR = 4;
    static int PRIORMOD_NEIGHBOUR_LEVEL = 120;
}
