package mellevex.taskd;

import mellevex.util.Helper;
import mellevex.util.ValTokenizer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The context of a running task (a job of a user) and the child tasks it starts.
 */
public class IMScriptContext
{
    /** The job a task belongs to: who runs it and what it does. */
    public static class JobInfo
    {
        String m_user;
        String m_description;

        public JobInfo(String user, String description)
        {
            m_user        = user;
            m_description = description;
        }
    }

    JobInfo m_job;

    public IMScriptContext(JobInfo job)
    {
        m_job = job;
    }

    /**
     * Starts a child task of the job. The one kind, "class", runs the class named first in cmdline
     * with the other words as its arguments (double quotes group words) in a child Java process with
     * this process's class path; it runs on after this call returns.
     * @param type what the task does (DCREG, ...), for the log
     * @param param a parameter of the task kind; kind "class" takes none
     */
    public void createChildTask(String type, String cmdline, String kind, String param)
    {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        for (ValTokenizer words = new ValTokenizer(cmdline, ' ', true); words.hasMoreTokens(); )
            cmd.add(words.nextToken());
        Helper.DEBUG("IMScriptContext", type + " task of " + m_job.m_user + " (" + m_job.m_description + "): " + cmdline);
        try {
            new ProcessBuilder(cmd).inheritIO().start();
        } catch (IOException e) {
            Helper.ERRORLOG("IMScriptContext.createChildTask", type + " " + cmdline + ": " + e);
        }
    }
}
