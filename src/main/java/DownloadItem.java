/*
 * Holds one download's state (list position, status code, byte counters and naming strings) and
 * converts it to and from a binary record of two ints, two longs and five UTF strings. The index
 * is not part of that record, so the decoding constructor takes it from the caller. getDisplayText
 * builds a bracketed label from the status and counters.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/** Represents a download video entry.
  */
public final class DownloadItem {
    private int index = 0;
    /**
     * Defaults to 4, which getDisplayText shows as QUEUED; the field constructor never sets
     * status, so new items start queued.
     */
    private int status = 4;
    private int format;
    private long totalBytes;
    private long doneBytes;
    private String title;
    private String url;
    private String baseName;
    private String extension;
    private String error;

    public DownloadItem(int _index, int _format, long _totalBytes, long _doneBytes, String _title, String _url, String _baseName, String _extension, String _error)
    {
        index = _index;
        format = _format;
        totalBytes = _totalBytes;
        doneBytes = _doneBytes;
        title = _title;
        url = _url;
        baseName = _baseName;
        extension = _extension;
        error = _error;
    }

    /**
     * Every string field of the source must be non-null, because new String(null) throws
     * NullPointerException.
     */
    public DownloadItem(DownloadItem item)
    {
        index = item.index;
        status = item.status;
        format = item.format;
        totalBytes = item.totalBytes;
        doneBytes = item.doneBytes;
        title = new String(item.title);
        url = new String(item.url);
        baseName = new String(item.baseName);
        extension = new String(item.extension);
        error = new String(item.error);
    }

    /**
     * The bytes must follow serialize's field order; truncated input raises EOFException, which is
     * rethrown unchecked.
     */
    public DownloadItem(int _index, byte[] serialized)
    {
        try{
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(serialized));

            index = _index;
            status = in.readInt();
            format = in.readInt();
            totalBytes = in.readLong();
            doneBytes = in.readLong();
            title = in.readUTF();
            url = in.readUTF();
            baseName = in.readUTF();
            extension = in.readUTF();
            error = in.readUTF();
        }catch(Throwable t){
            throw rethrow(t);
        }
    }

    public final void setIndex(int i)
    {
        index = i;
    }

    public final void setStatus(int s)
    {
        status = s;
    }

    public final void setTotalBytes(long tb)
    {
        totalBytes = tb;
    }

    public final void setDoneBytes(long db)
    {
        doneBytes = db;
    }

    public final void setError(String e)
    {
        error = e;
    }

    public final int getIndex()
    {
        return index;
    }

    public final int getStatus()
    {
        return status;
    }

    public final int getFormat()
    {
        return format;
    }

    public final long getTotalBytes()
    {
        return totalBytes;
    }

    public final long getDoneBytes()
    {
        return doneBytes;
    }

    public final String getTitle()
    {
        return title;
    }

    public final String getUrl()
    {
        return url;
    }

    public final String getBaseName()
    {
        return baseName;
    }

    public final String getDisplayText()
    {
        // A zero total gives 0 and avoids division by zero; integer division truncates, so 512 of
        // 2048 bytes gives 25.
        long perc = totalBytes == 0 ? 0 : (doneBytes * 100 / totalBytes);

        // Status 1 shows the percentage, 2 DONE, 3 the error text, 4 QUEUED, and any other value
        // ???.
        if(status == 1)
        {
            return "[" + String.valueOf(perc) + "%] " + title;
        }
        else if(status == 2)
        {
            return "[DONE] " + title;
        }
        else if(status == 3)
        {
            return "[" + error + "] " + title;
        }
        else if(status == 4)
        {
            return "[QUEUED] " + title;
        }
        else
        {
            return "[???] " + title;
        }
    }

    public final String getFileName()
    {
        return baseName + "." + extension;
    }

    public final byte[] serialize()
    {
        try{
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(out);

            // The order here must match the decoding constructor's reads. writeUTF throws on a
            // null string or one longer than 65535 encoded bytes.
            dout.writeInt(status);
            dout.writeInt(format);
            dout.writeLong(totalBytes);
            dout.writeLong(doneBytes);
            dout.writeUTF(title);
            dout.writeUTF(url);
            dout.writeUTF(baseName);
            dout.writeUTF(extension);
            dout.writeUTF(error);

            return out.toByteArray();
        }catch(Throwable t){
            throw rethrow(t);
        }
    }

    // Rethrows any exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The unchecked cast lets the original exception propagate unchanged. Callers write throw
        // rethrow(t) so the compiler sees the branch end; nothing is ever returned.
        throw (T) thrown;
    }
}
