/**
* A class that contains information about a media object
*/
public final class VideoEntry {
   private int    size;
   private int    formatCode;
   private String title;
   private String url;
   private String channel;
   private String videoUrl;
   private String thumbnailUrl;
   private String description;

   public VideoEntry(int size,
                     int formatCode,
                     String title,
                     String url,
                     String channel,
                     String videoUrl,
                     String thumbnailUrl,
                     String description)
   {
      this.size          = size;
      this.formatCode    = formatCode;
      this.title         = title;
      this.url           = url;
      this.channel       = channel;
      this.videoUrl      = videoUrl;
      this.thumbnailUrl  = thumbnailUrl;
      this.description   = description;
   }

   /**
   * Returns the format code of the video.
   * @return The format code of the video
   */
   public final int getFormatCode()
   {
      return formatCode;
   }

   /**
   * Returns the title of the video.
   * @return The title of the video
   */
   public final String getTitle()
   {
      return title;
   }

   /**
   * Returns the URL of the video.
   * @return The URL of the video
   */
   public final String getUrl()
   {
      return url;
   }

   /**
   * Returns the channel of the video.
   * @return The channel of the video
   */
   public final String getChannel()
   {
      return channel;
   }

   /**
   * Returns the URL at which the video can be watched.
   * @return The URL at which the video can be watched
   */
   public final String getVideoUrl()
   {
      return videoUrl;
   }

   /**
   * Returns the URL at which the video's thumbnail can be found.
   * @return The URL at which the video's thumbnail can be found
   */
   public final String getThumbnailUrl()
   {
      return thumbnailUrl;
   }

   /**
   * Returns the description of the video.
   * @return The description of the video
   */
   public final String getDescription()
   {
      return description;
   }

   /**
   * Returns a label made of the title and the formatted media size.
   * @return A label that represents the media object
   */
   public final String getLabel()
   {
      return title + " (" + Util.formatSize(size) + ")";
   }
}
