/*
 * Holds a document's ordered studies and passes priority changes down to their series and images.
 * Each study is numbered by its position when added, and InitAllImages prepares thumbnails and
 * downloads for every image.
 */
package com.calretro.epvweb.shared;

import java.util.ArrayList;

public class ERDoc {

    String m_strURL;
    String m_strFullURL;
    String m_strStamp;
    ArrayList<ERStudy> m_vStudies = new ArrayList<ERStudy>();

    public ERDoc(String strFullURL) {
        this.m_strFullURL = strFullURL;

    }

    public void AddStudy(ERStudy pStudy) {
        // The ordinal is taken before the add, so it equals the new index; the first study gets 0.
        pStudy.nOrdinal = NumStudies();
        m_vStudies.add(pStudy);
    }

    public int NumStudies() {
        return m_vStudies.size();
    }

    /**
     * An out-of-range index gives null rather than throwing.
     */
    public ERStudy GetStudy(int i) {
        if (i < 0 || i >= NumStudies()) {
            return null;
        }
        return m_vStudies.get(i);
    }

    String GetStamp() {
        return m_strStamp;
    }

    void SetStamp(String stamp) {
        m_strStamp = stamp;
    }

    public boolean InitFromXML(String xml, String strServerID) {

        return false;
    }

    public void InitAllImages() {
        for (int i = 0; i < NumStudies(); i++) {
            for (int j = 0; j < GetStudy(i).NumSeries(); j++) {
                GetStudy(i).GetSeries(j).ReadjustImgPriorities(0);
                for (int k = 0; k < GetStudy(i).GetSeries(j).NumImages(); k++) {
                    GetStudy(i).GetSeries(j).GetImage(k).InitThumb();
                    GetStudy(i).GetSeries(j).GetImage(k).ScheduleDownload();
                }
            }
            // A second pass, so FindPIPs sees every series of the study already set up.
            for (int j = 0; j < GetStudy(i).NumSeries(); j++) {
                GetStudy(i).GetSeries(j).FindPIPs();
            }
        }
    }

    public String GetURL() {
        return m_strFullURL;
    }

    public void ReadjustImgPriorities(int nStudy, int nSeries, int nImage) {
        for (int i = 0; i < NumStudies(); i++) {
            int s, im;
            // Only the chosen study gets the series and image; every other study gets -1 for both.
            if (i == nStudy) {
                s = nSeries;
                im = nImage;
            } else {
                s = -1;
                im = -1;
            }
            m_vStudies.get(i).ReadjustImgPriorities(s, im);
        }
    }

    public void SelectorViewPriorities(int nStudy, int nStart, int nEnd) {
        int i;
        // All series are reset with -1 first. Then series nStart up to but not including nEnd get
        // thumbnail priority 0, so 2,5 touches series 2, 3 and 4.
        for (i = 0; i < GetStudy(nStudy).NumSeries(); i++) {
            GetStudy(nStudy).GetSeries(i).ReadjustImgPriorities(-1);
        }
        for (i = nStart; i < nEnd; i++) {
            GetStudy(nStudy).GetSeries(i).ReadjustThumbPriorities(0);
        }
    }

    public void ImageViewPriorities(int nStudy, int nSeries, int nImage) {
        GetStudy(nStudy).ReadjustImgPriorities(nSeries, nImage);
    }
}
