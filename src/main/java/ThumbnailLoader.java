/*
 * Background thread that shows a status message, loads the entry's thumbnail image through Util,
 * then opens the video details screen with whatever image that call returns.
 */
import javax.microedition.lcdui.Image;

/** Loads the thumbnail of a video.
  */
final class ThumbnailLoader extends Thread
{
    private final VideoEntry entry;
    private final YourTube app;

    ThumbnailLoader(YourTube app, VideoEntry entry)
    {
        this.app = app;
        this.entry = entry;
    }

    public final void run()
    {
        YourTube.showStatus(app, "Loading Audio Video Downloader properties...");
        Image thb = Util.loadImage(entry.getThumbnailUrl());
        YourTube.showVideoDetails(app, entry, thb);
    }
}
