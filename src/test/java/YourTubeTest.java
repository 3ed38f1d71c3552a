/*
 * Drives the YourTube MIDlet on a headless MicroEmulator phone through JUnit. A server is started
 * once and set as the JVM's HTTP proxy, then the phone is launched. Each test presses commands
 * through MIDletBridge and polls the displayed screen by title until the expected one appears,
 * since the MIDlet moves between screens on its own threads. All tests share one running phone, so
 * the @Before method first walks back to the search form. Tests that need a failed connection
 * point the proxy port at a closed port and restore it in a finally block. The last two tests call
 * SettingsStore and XmlParser directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Hashtable;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the YourTube MIDlet on the emulated phone, against the stand-in YouTube. */
public class YourTubeTest {
    /**
     * Emulator arguments: a file-backed record store, the system class loader, the file system
     * implementation, and the MIDlet class to run. The same array restarts the phone later in the
     * test.
     */
    private static final String[] PHONE = {"--rms", "file", "--appclassloader", "system",
            "--impl", "org.microemu.cldc.file.FileSystem", "YourTube"};
    /**
     * Kept so that tests which break the connection can put the working proxy port back.
     */
    private static String proxyPort;

    @BeforeClass
    public static void startPhone() throws Exception {
        // The port that start returns becomes the proxy port for every HTTP request made in this
        // JVM.
        proxyPort = String.valueOf(new YouTubeServer().start(0));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", proxyPort);
        Headless.main(PHONE);
        // The first test must find the search form already shown, not a blank display.
        waitFor("YourTube");
    }

    private static YourTube app() {
        return (YourTube) MIDletBridge.getCurrentMIDlet();
    }

    private static Displayable current() {
        return Display.getDisplay(app()).getCurrent();
    }

    /**
     * Polls up to 100 times, 100 ms apart, so a screen has about ten seconds to appear. On failure
     * the message names the title that is shown instead.
     */
    private static Displayable waitFor(String title) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (current() != null && title.equals(current().getTitle())) {
                return current();
            }
            Thread.sleep(100);
        }
        fail("no screen titled " + title + ", but " + current().getTitle());
        return null;
    }

    // As the phone does when a command's key is pressed on the screen shown.
    private static void press(Command command, Displayable screen) {
        MIDletBridge.getMIDletAccess(app()).getDisplayAccess().commandAction(command, screen);
    }

    private static void choose(List list, int index) {
        // The item is selected before SELECT_COMMAND is sent, so the command handler reads the
        // chosen index.
        list.setSelectedIndex(index, true);
        press(List.SELECT_COMMAND, list);
    }

    private static List search(String query) throws InterruptedException {
        Form form = (Form) waitFor("YourTube");
        ((TextField) form.get(0)).setString(query);
        press(app().searchCommand, form);
        return (List) waitFor("Results");
    }

    private static Form details(String query, String title) throws InterruptedException {
        // Opens the first result; its details screen is titled with the video's title.
        choose(search(query), 0);
        return (Form) waitFor(title);
    }

    private static String[] lines(List list) {
        String[] lines = new String[list.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = list.getString(i);
        }
        return lines;
    }

    // Waits until the last download is no longer queued or in progress.
    private static String lastDownload() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            List list = (List) waitFor("Downloads");
            String line = list.getString(list.size() - 1);
            // A line still in progress starts with "[QUEUED]" or a percentage such as "[42%] Cat
            // plays piano". A line such as "[DONE] Cat plays piano" is returned.
            if (!line.startsWith("[QUEUED]") && !line.matches("\\[\\d+%\\].*")) {
                return line;
            }
            Thread.sleep(100);
        }
        fail("download did not end");
        return null;
    }

    @Before
    public void backToSearchForm() throws Exception {
        // Presses back at most 50 times, pausing between presses so each screen change can finish.
        // This leaves a test on the search form whatever screen the previous test left.
        for (int i = 0; i < 50 && !"YourTube".equals(current().getTitle()); i++) {
            press(app().backCommand, current());
            Thread.sleep(100);
        }
    }

    @Test
    public void startShowsSearchForm() throws Exception {
        Form form = (Form) waitFor("YourTube");
        assertTrue(form.get(0) instanceof TextField);
    }

    @Test
    public void searchListsMatchingVideosWithSizes() throws Exception {
        // Sizes follow Util.formatSize. For example, 180000 bytes gives 180000/1024 = 175 with
        // remainder 800, and 800*10/1024 = 7, so "175.7 KB".
        assertEquals(Arrays.asList("Cat plays piano (175.7 KB)", "Funny cat compilation (341.7 KB)"),
                Arrays.asList(lines(search("cat"))));
        backToSearchForm();
        assertEquals(0, search("zebra").size());
    }

    @Test
    public void searchWithoutConnectionShowsErrorAndReturns() throws Exception {
        Form form = (Form) waitFor("YourTube");
        // The closed port refuses connections, so the search fails and shows its error alert.
        System.setProperty("http.proxyPort", String.valueOf(closedPort()));
        try {
            press(app().searchCommand, form);
            Alert alert = (Alert) waitFor("Error");
            assertTrue(alert.getString().startsWith("Please check your Internet connection"));
            press(Alert.DISMISS_COMMAND, alert);
            // Dismissing the alert must return to the same form object, not a new one.
            assertTrue(waitFor("YourTube") == form);
        } finally {
            System.setProperty("http.proxyPort", proxyPort);
        }
    }

    @Test
    public void detailsShowThumbnailTitleChannelDescription() throws Exception {
        Form form = details("piano", "Cat plays piano");
        assertTrue(form.get(0) instanceof ImageItem);
        assertEquals("Cat plays piano", ((StringItem) form.get(1)).getText());
        assertEquals("Kitty Channel", ((StringItem) form.get(2)).getText());
        assertEquals("A cat plays a tune on an old piano", ((StringItem) form.get(3)).getText());
    }

    @Test
    public void formatListKeepsOnlyKnownFormats() throws Exception {
        Form car = details("restoration", "Old car restoration");
        press(app().downloadCommand, car);
        List formats = (List) waitFor("Formats");
        // The video's page lists more codes, but the list shows only one format.
        assertEquals(Arrays.asList("3GP 176x144"), Arrays.asList(lines(formats)));
        backToSearchForm();

        Form dog = details("surf", "Dog learns to surf");
        press(app().downloadCommand, dog);
        Alert alert = (Alert) waitFor("Error");
        // When none of a video's formats can be offered, an alert appears instead of the list.
        assertEquals("No video formats are available for download", alert.getString());
        press(Alert.DISMISS_COMMAND, alert);
        assertTrue(waitFor("Dog learns to surf") == dog);
    }

    @Test
    public void downloadWritesWholeFile() throws Exception {
        press(app().downloadCommand, details("piano", "Cat plays piano"));
        choose((List) waitFor("Formats"), 0);
        assertEquals("[DONE] Cat plays piano", lastDownload());
        // The file is written to the emulated c root under the user's home, with spaces in the
        // title replaced by underscores. The size matches the 180000 bytes behind "175.7 KB".
        File file = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/Cat_plays_piano.3gp");
        assertEquals(180000, file.length());
    }

    @Test
    public void failedDownloadShowsErrorAndListIsKeptAcrossRestart() throws Exception {
        press(app().downloadCommand, details("timelapse", "Mountain timelapse"));
        List formats = (List) waitFor("Formats");
        System.setProperty("http.proxyPort", String.valueOf(closedPort()));
        try {
            choose(formats, 0);
            String line = lastDownload();
            // The error text appears in brackets before the title, e.g. a bracketed IOException
            // message followed by "Mountain timelapse".
            assertTrue(line, line.matches("\\[.*Exception.*\\] Mountain timelapse"));
        } finally {
            System.setProperty("http.proxyPort", proxyPort);
        }
        String[] before = lines((List) waitFor("Downloads"));

        YourTube old = app();
        // Launching again creates a new MIDlet instance. The loop waits until the bridge reports
        // it, so the list below comes from the record store.
        Headless.main(PHONE);
        while (app() == old) {
            Thread.sleep(100);
        }
        press(app().downloadsCommand, waitFor("YourTube"));
        assertEquals(Arrays.asList(before), Arrays.asList(lines((List) waitFor("Downloads"))));
    }

    @Test
    public void settingsAreReadBackFromTheStore() throws Exception {
        assertEquals("en", SettingsStore.getLanguage());
        SettingsStore.setLanguage("de");
        SettingsStore.setSettingValue3(3);
        SettingsStore.setSettingValue4(4);
        SettingsStore.setSettingFlag5(true);

        // As at a new start: nothing cached, all read from the records.
        Field cache = SettingsStore.class.getDeclaredField("settings");
        // Clearing the static cache through reflection forces loadRecords to read every value from
        // the records, as after a restart.
        cache.setAccessible(true);
        ((Hashtable) cache.get(null)).clear();
        SettingsStore.loadRecords();
        assertEquals("de", SettingsStore.getLanguage());
        assertEquals(3, SettingsStore.getSettingValue3());
        assertEquals(4, SettingsStore.getSettingValue4());
        assertEquals(false, SettingsStore.isSettingFlag5());
    }

    @Test
    public void xmlParserReadsAttributesSelfClosingElementsAndText() {
        final StringBuffer events = new StringBuffer();
        new XmlParser(new XmlHandler() {
            public void onText(String text) {
                // Whitespace-only text, such as the newline after the XML declaration, adds
                // nothing, so only real text shows in the event string.
                events.append(text.trim().isEmpty() ? "" : "text:" + text + ";");
            }

            public void onStartElement(String tag, Hashtable attributes) {
                events.append("start:" + tag + (attributes == null ? "" : attributes.get("href") + "," + attributes.get("rel")) + ";");
            }

            public void onEndElement(String tag) {
                events.append("end:" + tag + ";");
            }
        }).parse(new StringReader("<?xml version=\"1.0\"?>\n<Feed><link rel='alternate' href=\"http://x/?a=1\"/>"
                + "<title>Cat plays</title></Feed>"));
        // The expected events show that tag names are lowercased ("Feed" becomes "feed"), a
        // self-closing element gives both start and end, the declaration gives no event, and
        // single or double quotes both delimit attribute values.
        assertEquals("start:feed;start:linkhttp://x/?a=1,alternate;end:link;start:title;text:Cat plays;end:title;end:feed;",
                events.toString());
    }

    private static int closedPort() throws Exception {
        // The socket is closed when this returns, so nothing listens on the port handed back.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
