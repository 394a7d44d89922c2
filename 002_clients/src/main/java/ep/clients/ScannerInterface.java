/*
 * Static bridge to a native scanner library; each method is implemented outside Java, and calling
 * one before that library is loaded throws UnsatisfiedLinkError. The tasks start an operation and
 * poll getStatus until it returns ERAD_STATUS_IDLE.
 */
package ep.clients;

public class ScannerInterface {
    /**
     * The tasks compare getStatus only against this value.
     */
    public static final int ERAD_STATUS_IDLE = 0;
    public static final int ERAD_STATUS_SCAN= 1;
    public static final int ERAD_STATUS_UPLOAD = 2;
    public static final int ERAD_STATUS_READY = 3;
    public static final int ERAD_STATUS_SAVING = 4;
    public static final int ERAD_STATUS_SAVED = 5;
    public static final int ERAD_STATE_ABORT = 6;
    public static final int ERAD_STATE_ERROR = 7;
    public static final int ERAD_STATUS_DEFAULTS_DLG=8;
    
    public static native int globalInit();
    public static native int globalRelease();
    public static native int scanStart();
    public static native int defaultsDlg();
    public static native int sourceDlg();
    public static native long isDriverValid();
    public static native int getNumOfPages();
    
    public static native int getStatus();
    public static native int iSInterfaceShown();
    public static native void showInterface();
    public static native void hideInterface();
}
