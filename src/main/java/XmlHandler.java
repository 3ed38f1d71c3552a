import java.util.Hashtable;

/** Receives the events that XmlParser fires while it reads a document.
  */
public interface XmlHandler
{
    public void onText(String text);

    public void onStartElement(String tag, Hashtable attributes);

    public void onEndElement(String tag);
}
