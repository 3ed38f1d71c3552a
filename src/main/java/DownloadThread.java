/*
 * Downloads queued items on a background thread, one after another. run asks YourTube.nextDownload
 * for the next item, saves its status around each attempt through YourTube.saveItem, and download
 * streams the HTTP body into a file. The loop ends when nextDownload returns null, which has
 * already cleared the app's reference, so a later queue starts a new thread.
 */
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/** Downloads the queued videos, one at a time, into the phone's files.
  */
final class DownloadThread extends Thread
{
    private final YourTube app;

    DownloadThread(YourTube app)
    {
        this.app = app;
    }

    public final void run()
    {
        DownloadItem item;

        while((item = YourTube.nextDownload(app)) != null)
        {
            // The item is marked and saved before the download so nextDownload, which only picks
            // items with status 4, won't hand it out again.
            item.setStatus(1);
            YourTube.saveItem(item);
            try
            {
                download(item);
                item.setStatus(2);
            }
            catch(Exception e)
            {
                // A failure, such as an empty root list, is kept on the item and does not end the
                // thread, so the rest of the queue still runs.
                item.setError(e.toString());
                item.setStatus(3);
            }
            YourTube.saveItem(item);
        }
    }

    // Reads the video in the item's format and writes it to a file of the first root.
    private static void download(DownloadItem item) throws Exception
    {
        String url = item.getUrl();
        // The id is everything after the first "v=" of the watch URL, so ".../watch?v=abc" gives
        // "abc".
        HttpConnection hc = (HttpConnection)Connector.open("http://www.youtube.com/get_video?video_id="
                                                           + url.substring(url.indexOf("v=") + 2) + "&fmt=" + item.getFormat());
        FileConnection fc = null;
        InputStream in = null;
        OutputStream out = null;
        try
        {
            if(hc.getResponseCode() != HttpConnection.HTTP_OK)
            {
                throw new Exception("HTTP " + hc.getResponseCode());
            }
            // HttpConnection.getLength gives -1 when the server sends no length.
            item.setTotalBytes(hc.getLength());
            in = hc.openInputStream();

            fc = (FileConnection)Connector.open("file:///" + FileSystemRegistry.listRoots().nextElement() + item.getFileName());
            if(fc.exists())
            {
                // Truncating keeps a shorter new download from leaving old bytes at the file's
                // end.
                fc.truncate(0);
            }
            else
            {
                fc.create();
            }
            out = fc.openOutputStream();

            byte[] buf = new byte[4096];
            long done = 0;
            int n;
            while((n = in.read(buf)) != -1)
            {
                out.write(buf, 0, n);
                done += n;
                item.setDoneBytes(done);
            }
        }
        finally
        {
            if(out != null) out.close();
            if(fc != null) fc.close();
            if(in != null) in.close();
            hc.close();
        }
    }
}
