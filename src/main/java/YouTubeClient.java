import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/** Searches YouTube's video feed and reads the formats that a video offers.
  * As the handler of XmlParser, it builds the tree of the feed's elements.
  */
final class YouTubeClient implements XmlHandler
{
    private static final String FEED_URL = "http://gdata.youtube.com/feeds/api/videos?v=2&q=";
    private static final String FORMAT_LIST = "\"fmt_list\": \"";

    private static Vector entries = new Vector();

    private XmlElement root;
    private XmlElement current;

    public final void onText(String text)
    {
        if(current != null)
        {
            current.appendText(text);
        }
    }

    public final void onStartElement(String tag, Hashtable attributes)
    {
        current = new XmlElement(current, tag, attributes);
        if(root == null)
        {
            root = current;
        }
    }

    public final void onEndElement(String tag)
    {
        current = current.getParent();
    }

    /** Returns the videos that the last search found.
      */
    static Vector getEntries()
    {
        return entries;
    }

    /** Searches YouTube for the query and keeps the videos found.
      */
    static void search(String query) throws Exception
    {
        YouTubeClient feed = new YouTubeClient();
        byte[] data = Util.readUrl(FEED_URL + encode(query));
        new XmlParser(feed).parse(new InputStreamReader(new ByteArrayInputStream(data), "UTF-8"));

        Vector found = new Vector();
        for(int i = 0 ; i < feed.root.children.size() ; i++)
        {
            XmlElement entry = (XmlElement)feed.root.children.elementAt(i);
            if(entry.getTagName().equals("entry"))
            {
                XmlElement group = child(entry, "media:group");
                XmlElement content = child(group, "media:content");
                found.addElement(new VideoEntry(Integer.parseInt((String)content.attributes.get("fileSize")),
                                                Integer.parseInt((String)content.attributes.get("yt:format")),
                                                child(entry, "title").getText(),
                                                (String)content.attributes.get("url"),
                                                child(child(entry, "author"), "name").getText(),
                                                (String)child(entry, "link").attributes.get("href"),
                                                (String)child(group, "media:thumbnail").attributes.get("url"),
                                                child(group, "media:description").getText()));
            }
        }
        entries = found;
    }

    /** Reads the video's watch page and returns the format codes that it lists,
      * or null when the page can't be had.
      */
    static Vector getFormats(String videoUrl)
    {
        try{
            String page = new String(Util.readUrl(videoUrl), "UTF-8");
            int start = page.indexOf(FORMAT_LIST) + FORMAT_LIST.length();
            String list = page.substring(start, page.indexOf('"', start)) + ",";
            Vector codes = new Vector();

            //each format is listed as code/size/..., separated by commas
            for(int i = 0, comma ; (comma = list.indexOf(',', i)) != -1 ; i = comma + 1)
            {
                codes.addElement(new Integer(Integer.parseInt(list.substring(i, list.indexOf('/', i)))));
            }
            return codes;
        }catch(Exception e){
            return null;
        }
    }

    // Returns the first child element with the tag.
    private static XmlElement child(XmlElement parent, String tag)
    {
        for(int i = 0 ; i < parent.children.size() ; i++)
        {
            XmlElement element = (XmlElement)parent.children.elementAt(i);
            if(element.getTagName().equals(tag))
            {
                return element;
            }
        }
        return null;
    }

    // Encodes the text for a URL's query.
    private static String encode(String text) throws Exception
    {
        byte[] bytes = text.getBytes("UTF-8");
        StringBuffer sb = new StringBuffer();

        for(int i = 0 ; i < bytes.length ; i++)
        {
            int b = bytes[i] & 0xFF;
            if(b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9')
            {
                sb.append((char)b);
            }
            else if(b == ' ')
            {
                sb.append('+');
            }
            else
            {
                sb.append('%').append(Integer.toHexString(0x100 + b).substring(1).toUpperCase());
            }
        }
        return sb.toString();
    }
}
