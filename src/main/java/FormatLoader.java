/*
 * Background thread that fetches the format codes a video offers and keeps those of the app's
 * known formats that appear among them, rebuilding three parallel vectors so index i in names,
 * extensions and codes describes one format. Any match leads to the format choice screen; no
 * match, or a null lookup, shows an error that returns to the previous screen.
 */
import java.util.Vector;

/** Loads the download formats available for a video.
  */
final class FormatLoader extends Thread
{
    private final VideoEntry entry;
    private final YourTube app;

    FormatLoader(YourTube app, VideoEntry entry)
    {
        this.app = app;
        this.entry = entry;
    }

    public final void run()
    {
        YourTube.showStatus(app, "Loading video properties...");
        Vector fmts = null;

        if((fmts = YouTubeClient.getFormats(entry.getVideoUrl())) != null) //formats available for this video
        {
            // Fresh vectors replace earlier ones so formats found for a previously loaded video
            // are not carried over.
            YourTube.setAvailableNames(app, new Vector());
            YourTube.setAvailableExtensions(app, new Vector());
            YourTube.setAvailableCodes(app, new Vector());
            for(int i = 0 ; i < YourTube.getFormatCodes().length ; i++)
            {
                // Matching relies on Integer equality, so a code counts only if fmts holds an
                // equal Integer.
                if(fmts.contains(new Integer(YourTube.getFormatCodes()[i])))
                {
                    YourTube.getAvailableNames(app).addElement(YourTube.getFormatNames()[i]);
                    YourTube.getAvailableExtensions(app).addElement(YourTube.getFormatExtensions()[i]);
                    YourTube.getAvailableCodes(app).addElement(new Integer(YourTube.getFormatCodes()[i]));
                }
            }

            if(YourTube.getAvailableNames(app).size() != 0)
            {
                YourTube.showFormatChoice(app, entry);
            }
            else
            {
                YourTube.showError(app, "No video formats are available for download", YourTube.getPreviousScreen(app));
            }
        }
        else
        {
            YourTube.showError(app, "No video formats are available for download", YourTube.getPreviousScreen(app));
        }
    }
}
