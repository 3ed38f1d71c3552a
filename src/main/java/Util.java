import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/** Helpers to format sizes and read what the network serves.
  */
final class Util
{
    /** Returns a size in bytes as a short text such as "1.5 MB".
      */
    static String formatSize(int size)
    {
        if(size < 1024)
        {
            return size + " B";
        }
        else if(size < 1024 * 1024)
        {
            return size / 1024 + "." + (size % 1024) * 10 / 1024 + " KB";
        }
        else
        {
            return size / (1024 * 1024) + "." + (size % (1024 * 1024)) * 10 / (1024 * 1024) + " MB";
        }
    }

    /** Reads the whole body that an HTTP GET of the URL answers.
      */
    static byte[] readUrl(String url) throws IOException
    {
        HttpConnection hc = (HttpConnection)Connector.open(url);
        InputStream in = null;
        try{
            if(hc.getResponseCode() != HttpConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + hc.getResponseCode());
            }
            in = hc.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;

            while((n = in.read(buf)) != -1)
            {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }finally{
            if(in != null) in.close();
            hc.close();
        }
    }

    /** Reads an image over HTTP, or returns null when it can't be had.
      */
    static Image loadImage(String url)
    {
        try{
            byte[] data = readUrl(url);
            return Image.createImage(data, 0, data.length);
        }catch(Exception e){
            return null;
        }
    }
}
