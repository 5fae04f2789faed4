/*
 * With no names, Phone.start makes only the empty filesystem folder, so the phone lists no memory.
 * One test shows that OK in Preferences then errors and stays; the other shows that a download
 * errors and returns to the details.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** A phone that lists no memory, so none can be chosen. */
public class NoMemoryTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void okInPreferencesAsksForAMemoryAndStays() throws Exception {
        Phone.press("Preferences");
        Form preferences = (Form) Phone.await("Preferences");
        // Item 0 is the memory list; it has no entries.
        assertEquals(0, ((ChoiceGroup) preferences.get(0)).size());
        Phone.press("OK");
        Alert error = (Alert) Phone.await("Error");
        assertEquals("Please select \"Memory in use\"", error.getString());
        Phone.press(Phone.labels(error));
        Phone.await(preferences);
        Phone.press("Back");
        Phone.await("YT Downloader");
    }

    @Test
    public void aDownloadAsksToVerifyTheMemory() throws Exception {
        Form results = (Form) Phone.await("YT Downloader", Phone.search("cat"));
        Phone.select(results, 1, 0);
        Form details = (Form) Phone.await("YT Downloader", results);
        Phone.press("Video");
        Alert error = (Alert) Phone.await("Error");
        // No memory was ever saved here, so the stored one keeps its empty default.
        assertEquals("Please verify Preferences->Memory in Use.", error.getString());
        Phone.press(Phone.labels(error));
        Phone.await(details);
        Phone.press("Back");
        Phone.await("YT Downloader", details);
    }
}
