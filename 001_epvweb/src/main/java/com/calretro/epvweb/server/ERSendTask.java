package com.calretro.epvweb.server;

import java.io.IOException;

import com.calretro.epvweb.shared.ERSchedulable;
import com.calretro.epvweb.shared.JTextureBlock;

// Sends the next block of an image over its study's socket, then queues itself again while blocks remain.
// The scheduler's run count drops when the client acknowledges the block with 'r'.
public class ERSendTask extends ERSchedulable {

    final ERImageServer img;

    public ERSendTask(ERImageServer _img, int priority) {
        img = _img;
        m_nPriority = priority;
    }

    @Override
    public void Run() {
        JTextureBlock tb = img.GetNextBlockToDownload();
        if (tb == null) {
            Finished();
            return;
        }
        tb.status = 2;
        byte[] msg = img.BlockMessage(tb);
        try {
            img.GetDoc().connection.sendMessage(msg, 0, msg.length);
        } catch (IOException x) {
            System.out.println("ws: Error sending block");
        }
        img.IncProcessed(tb.GetDataSizeInBytes());
        if (img.MoreToDownload()) {
            img.ScheduleDownload();
        } else {
            img.DownloadComplete();
        }
    }
}
