import java.util.Vector;

/** The languages that the application offers.
  */
public final class LocaleOptions
{
    /** Returns the ids of the languages that the application's texts are in.
      */
    public static Vector getLanguages()
    {
        Vector languages = new Vector();
        languages.addElement("en");
        return languages;
    }

    /** Returns the phone's language, from its locale (such as "en-US").
      */
    public static String getDefaultLanguage()
    {
        String locale = System.getProperty("microedition.locale");
        int end = locale.indexOf('-');
        return end == -1 ? locale : locale.substring(0, end);
    }
}
