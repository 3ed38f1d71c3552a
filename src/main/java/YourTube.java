/*
 * Runs the MIDlet's screens and its queue of downloads. Commands arrive in commandAction, which
 * hands network work to SearchThread, ThumbnailLoader and FormatLoader; these are given the app
 * and can call back through the static methods that take it, such as showSearchResults and
 * showFormatChoice. Downloads live both in the downloads vector and in a record store, and
 * DownloadThread takes them through nextDownload, which shares the app's lock with startDownloads.
 * showDownloads starts a StatusWaiter, and the waiting and closing flags decide, through
 * isWaitOver, when that wait is over.
 */
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/** The application: searches YouTube, shows a video's details and downloads it
  * in one of the formats it offers, keeping the list of downloads.
  */
public final class YourTube extends MIDlet implements CommandListener
{
    /**
     * The record store holds one record per download, and the record id is the item's index.
     */
    private static final String DOWNLOADS_STORAGE = "DOWNLOADS";

    // YouTube's download formats: code, name shown and file extension.
    private static final int[]    FORMAT_CODES      = {17, 36, 18, 22};
    /**
     * These arrays run parallel to FORMAT_CODES: entry i of each describes the same format, so
     * code 18 is shown as "MP4 360p" and saved as mp4.
     */
    private static final String[] FORMAT_NAMES      = {"3GP 176x144", "3GP 320x240", "MP4 360p", "MP4 720p"};
    private static final String[] FORMAT_EXTENSIONS = {"3gp", "3gp", "mp4", "mp4"};

    /**
     * commandAction compares commands by reference, so each screen must carry these very
     * instances.
     */
    final Command searchCommand    = new Command("Search", Command.OK, 1);
    final Command downloadsCommand = new Command("Downloads", Command.SCREEN, 2);
    final Command exitCommand      = new Command("Exit", Command.EXIT, 3);
    final Command backCommand      = new Command("Back", Command.BACK, 1);
    final Command downloadCommand  = new Command("Download", Command.OK, 1);

    private Display display;
    private Form searchForm;
    private TextField queryField;
    private List resultsList;
    private Form detailsForm;
    private List formatList;
    private List downloadsList;
    /**
     * This is the screen that was current when showStatus replaced it, kept for the workers to
     * return to through getPreviousScreen.
     */
    private Displayable previousScreen;
    private VideoEntry currentEntry;
    /**
     * These three vectors describe the formats the current video offers and must line up by index,
     * since one row picked in formatList indexes all of them.
     */
    private Vector availableNames;
    private Vector availableExtensions;
    private Vector availableCodes;
    /**
     * Every known download, in the order of downloadsList's rows; DownloadThread reads it through
     * nextDownload.
     */
    private final Vector downloads = new Vector();
    /**
     * The running download thread, or null; it is set and cleared only under the app's lock.
     */
    private DownloadThread downloader;
    /**
     * waiting is true while the downloads screen is up, and closing turns true once destroyApp has
     * run; isWaitOver combines the two.
     */
    private boolean waiting;
    private boolean closing;

    public final void startApp()
    {
        if(display == null) //first start, not a resume
        {
            display = Display.getDisplay(this);
            // Settings and the stored downloads are read before the first screen is shown, and
            // loadDownloads also starts the thread for any still queued.
            SettingsStore.loadRecords();
            loadDownloads();

            searchForm = new Form("YourTube");
            queryField = new TextField("Search", "", 100, TextField.ANY);
            searchForm.append(queryField);
            searchForm.addCommand(searchCommand);
            searchForm.addCommand(downloadsCommand);
            searchForm.addCommand(exitCommand);
            searchForm.setCommandListener(this);
            display.setCurrent(searchForm);
        }
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean unconditional)
    {
        // This only raises the flag that isWaitOver reads.
        closing = true;
    }

    public final void commandAction(Command c, Displayable d)
    {
        if(c == exitCommand)
        {
            destroyApp(true);
            notifyDestroyed();
        }
        else if(c == searchCommand)
        {
            // The search runs on its own thread, so commandAction returns at once.
            new SearchThread(this, queryField.getString()).start();
        }
        else if(c == downloadsCommand)
        {
            showDownloads();
        }
        else if(c == downloadCommand)
        {
            new FormatLoader(this, currentEntry).start();
        }
        else if(c == backCommand)
        {
            // Leaving any screen ends the wait that showDownloads started. Back goes from
            // detailsForm to resultsList, from formatList to detailsForm, and from any other
            // screen, such as downloadsList, to searchForm.
            waiting = false;
            display.setCurrent(d == detailsForm ? resultsList : d == formatList ? detailsForm : searchForm);
        }
        else if(d == resultsList)
        {
            // An implicit List reports a pick as a command that matches none of the above, so
            // these branches handle row picks. The row index is the entry's index because
            // showSearchResults filled resultsList in the entries' order.
            new ThumbnailLoader(this, (VideoEntry)YouTubeClient.getEntries().elementAt(resultsList.getSelectedIndex())).start();
        }
        else if(d == formatList)
        {
            // The item is queued first, so it is already among the rows of the list shown next.
            queue(formatList.getSelectedIndex());
            showDownloads();
        }
    }

    // Shows a screen of the application, with Back.
    private void show(Displayable screen)
    {
        // LCDUI ignores adding a command a screen already has, so a screen shown again keeps a
        // single Back.
        screen.addCommand(backCommand);
        screen.setCommandListener(this);
        display.setCurrent(screen);
    }

    static void showStatus(YourTube app, String text)
    {
        // The screen shown before the wait form is kept, so a worker can return to it or show an
        // error in front of it.
        app.previousScreen = app.display.getCurrent();
        Form status = new Form("Please wait");
        status.append(text);
        app.display.setCurrent(status);
    }

    static Displayable getPreviousScreen(YourTube app)
    {
        return app.previousScreen;
    }

    static void showError(YourTube app, String text, Displayable next)
    {
        // The alert is shown first, and next becomes current once it is dismissed.
        app.display.setCurrent(new Alert("Error", text, null, AlertType.ERROR), next);
    }

    static void showSearchResults(YourTube app)
    {
        Vector entries = YouTubeClient.getEntries();
        // A new List is built on each call, which drops the old one and its rows.
        app.resultsList = new List("Results", List.IMPLICIT);
        for(int i = 0 ; i < entries.size() ; i++)
        {
            app.resultsList.append(((VideoEntry)entries.elementAt(i)).getLabel(), null);
        }
        app.show(app.resultsList);
    }

    static void showVideoDetails(YourTube app, VideoEntry entry, Image thumbnail)
    {
        app.currentEntry = entry;
        app.detailsForm = new Form(entry.getTitle());
        // A null thumbnail just leaves the image out of the form.
        if(thumbnail != null)
        {
            app.detailsForm.append(thumbnail);
        }
        app.detailsForm.append(new StringItem("Title", entry.getTitle()));
        app.detailsForm.append(new StringItem("Channel", entry.getChannel()));
        app.detailsForm.append(new StringItem("Description", entry.getDescription()));
        app.detailsForm.addCommand(app.downloadCommand);
        app.show(app.detailsForm);
    }

    static int[] getFormatCodes()
    {
        return FORMAT_CODES;
    }

    static String[] getFormatNames()
    {
        return FORMAT_NAMES;
    }

    static String[] getFormatExtensions()
    {
        return FORMAT_EXTENSIONS;
    }

    static Vector getAvailableNames(YourTube app)
    {
        return app.availableNames;
    }

    static Vector getAvailableExtensions(YourTube app)
    {
        return app.availableExtensions;
    }

    static Vector getAvailableCodes(YourTube app)
    {
        return app.availableCodes;
    }

    static void setAvailableNames(YourTube app, Vector names)
    {
        app.availableNames = names;
    }

    static void setAvailableExtensions(YourTube app, Vector extensions)
    {
        app.availableExtensions = extensions;
    }

    static void setAvailableCodes(YourTube app, Vector codes)
    {
        app.availableCodes = codes;
    }

    static void showFormatChoice(YourTube app, VideoEntry entry)
    {
        app.currentEntry = entry;
        app.formatList = new List("Formats", List.IMPLICIT);
        // availableNames must have been set through setAvailableNames before this is called.
        for(int i = 0 ; i < app.availableNames.size() ; i++)
        {
            app.formatList.append((String)app.availableNames.elementAt(i), null);
        }
        app.show(app.formatList);
    }

    // Queues the download of the current video in the i-th available format.
    private void queue(int i)
    {
        // Every character that is not a digit or a lower- or upper-case letter becomes '_', so
        // "Cats & Dogs!" gives "Cats___Dogs_".
        String title = currentEntry.getTitle();
        StringBuffer baseName = new StringBuffer();
        for(int j = 0 ; j < title.length() ; j++)
        {
            char ch = title.charAt(j);
            baseName.append(Character.isDigit(ch) || Character.isLowerCase(ch) || Character.isUpperCase(ch) ? ch : '_');
        }

        // Index 0 marks an item that has no record yet. Saving before it joins the queue gives it
        // a record id, so DownloadThread's later saves update that record.
        DownloadItem item = new DownloadItem(0, ((Integer)availableCodes.elementAt(i)).intValue(), 0, 0, title,
                                             currentEntry.getVideoUrl(), baseName.toString(), (String)availableExtensions.elementAt(i), "");
        saveItem(item);
        downloads.addElement(item);
        startDownloads();
    }

    // Starts the download thread, unless it is running.
    private synchronized void startDownloads()
    {
        // This takes the same lock as nextDownload. A thread that has just found no item clears
        // downloader before releasing the lock, so an item added after that check gets a new
        // thread.
        if(downloader == null)
        {
            downloader = new DownloadThread(this);
            downloader.start();
        }
    }

    /** Returns the first queued download, or null when there is none and the
      * download thread is to end.
      */
    static DownloadItem nextDownload(YourTube app)
    {
        synchronized(app)
        {
            for(int i = 0 ; i < app.downloads.size() ; i++)
            {
                DownloadItem item = (DownloadItem)app.downloads.elementAt(i);
                // Items are taken in list order. DownloadThread changes the status of the one it
                // takes, so that item isn't returned again.
                if(item.getStatus() == 4)
                {
                    return item;
                }
            }
            app.downloader = null;
            return null;
        }
    }

    // Reads the downloads kept in the record store, and downloads those still queued.
    private void loadDownloads()
    {
        try{
            RecordStore rs = RecordStore.openRecordStore(DOWNLOADS_STORAGE, true);
            // Record ids run from 1 to getNextRecordID() - 1, and each item keeps its record id as
            // its index. An exception stops the reading but keeps the items read so far.
            for(int id = 1 ; id < rs.getNextRecordID() ; id++)
            {
                downloads.addElement(new DownloadItem(id, rs.getRecord(id)));
            }
            rs.closeRecordStore();
        }catch(Exception ignore){}
        // This runs even when the store could not be read, with whatever items were loaded.
        startDownloads();
    }

    /** Keeps the item in the record store: its record id is its index.
      */
    static synchronized void saveItem(DownloadItem item)
    {
        // static synchronized locks the class, not the app, so it orders the UI and download
        // threads' writes to the store but is not ordered with nextDownload.
        try{
            RecordStore rs = RecordStore.openRecordStore(DOWNLOADS_STORAGE, true);
            byte[] b = item.serialize();
            if(item.getIndex() == 0) //not kept yet
            {
                // addRecord returns the new record id, which is never 0, so later saves update
                // this record in place.
                item.setIndex(rs.addRecord(b, 0, b.length));
            }
            else
            {
                rs.setRecord(item.getIndex(), b, 0, b.length);
            }
            rs.closeRecordStore();
        }catch(Exception ignore){}
    }

    private void showDownloads()
    {
        downloadsList = new List("Downloads", List.IMPLICIT);
        for(int i = 0 ; i < downloads.size() ; i++)
        {
            downloadsList.append(((DownloadItem)downloads.elementAt(i)).getDisplayText(), null);
        }
        show(downloadsList);
        // The flag is set before the waiter starts, so the waiter does not find the wait already
        // over.
        waiting = true;
        new StatusWaiter(this).start();
    }

    static boolean isWaitOver(YourTube app)
    {
        return app.closing || !app.waiting;
    }

    static void checkStatus(YourTube app)
    {
        // Each row is rewritten from its item. Rows and items share indices because showDownloads
        // built the list from the same vector.
        for(int i = 0 ; i < app.downloadsList.size() ; i++)
        {
            app.downloadsList.set(i, ((DownloadItem)app.downloads.elementAt(i)).getDisplayText(), null);
        }
    }
}
