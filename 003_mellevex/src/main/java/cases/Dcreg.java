package cases;

import mellevex.dicom.RegisterDicomFile;
import mellevex.dicom.RegisterException;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;

/**
 * Registers one DICOM object of a study into the database (the task that RegisterDicomFile.startDcreg
 * creates): Dcreg -f &lt;file in the study's DATA folder&gt; -s &lt;Study Instance UID&gt; [-r (again)]
 * [-H &lt;sender: host:AE or target ID&gt;] [-u &lt;user&gt;].
 * The exit code is the registration's (0 done; a negative code n exits as 256+n), 2 for wrong options.
 */
public class Dcreg
{
    public static void main(String[] args)
    {
        System.exit(register(args));
    }

    /** Registers as the options say; returns the registration's code. */
    public static int register(String[] args)
    {
        String  file    = null;
        String  study   = null;
        String  source  = null;
        String  user    = null;
        boolean reindex = false;
        for (int i = 0; i < args.length; i++) {
            if ("-r".equals(args[i]))
                reindex = true;
            else if (i + 1 < args.length && "-f".equals(args[i]))
                file = args[++i];
            else if (i + 1 < args.length && "-s".equals(args[i]))
                study = args[++i];
            else if (i + 1 < args.length && "-H".equals(args[i]))
                source = args[++i];
            else if (i + 1 < args.length && "-u".equals(args[i]))
                user = args[++i];
            else {
                file = null;    // a wrong option
                break;
            }
        }
        if (file == null || study == null) {
            System.err.println("usage: Dcreg -f file -s study [-r] [-H source] [-u user]");
            return 2;
        }

        RegisterDicomFile dcreg = null;
        int code;
        try {
            dcreg = new RegisterDicomFile(null, study, file, source, user, reindex);
            code  = dcreg.registerDicomFile();
        } catch (RegisterException e) {
            code = e.getErrorCode();
        } catch (Throwable e) {
            Helper.ERRORLOG("Dcreg", Helper.throwable2String(e));
            code = 1;
        }
        if (dcreg != null)
            dcreg.cleanup();
        if (code == 0)
            ReferenceCounter.removeReference("OBJECTFILE", study + "/" + file, "dcreg");
        System.err.println("Dcreg " + study + "/" + file + ": " + code);
        return code;
    }
}
