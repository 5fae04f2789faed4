/*
 * Checks the start screen's commands, Preferences, About and Exit on a phone with memory "c/".
 * Name order runs about first and preferences last, since the latter ends on the launcher after
 * its exits and restarts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, Preferences, About and Exit, on a phone with one memory, "c/"; the last test exits. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start("c");
    }

    @Test
    public void preferencesAreSavedByOkAndSurviveARestartWhileUnreadableOnesStopTheStart() throws Exception {
        assertEquals("Search, Preferences, About, Exit", Phone.labels(Phone.await("YT Downloader")));
        Phone.press("Preferences");
        Form preferences = (Form) Phone.await("Preferences");
        assertArrayEquals(new String[] {"c/"}, Phone.entries(preferences, 0));
        assertArrayEquals(new String[] {"Low", "Medium", "High"}, Phone.entries(preferences, 1));
        assertArrayEquals(new String[] {"3GP", "MPEG-4"}, Phone.entries(preferences, 2));
        Phone.select(preferences, 1, 2);
        // High and MPEG-4 are chosen and saved by OK.
        Phone.select(preferences, 2, 1);
        Phone.press("OK");
        Phone.await("YT Downloader");
        Phone.press("Preferences");
        // Choosing 3GP and leaving by Back must not save it: after the restart the format is still
        // MPEG-4.
        Phone.select((Form) Phone.await("Preferences"), 2, 0);
        Phone.press("Back");
        Phone.await("YT Downloader");
        Phone.press("Exit");
        Phone.await("Launcher");

        // Restart starts the MIDlet again from the same home folder, so its record store holds
        // what OK saved.
        Phone.restart();
        Phone.await("YT Downloader");
        Phone.press("Preferences");
        preferences = (Form) Phone.await("Preferences");
        assertEquals(2, ((ChoiceGroup) preferences.get(1)).getSelectedIndex());
        assertEquals(1, ((ChoiceGroup) preferences.get(2)).getSelectedIndex());

        RecordStore settings = RecordStore.openRecordStore("QualitySettings", false);
        // The record now holds only the UTF string "c/" (length 2, then its bytes) and neither of
        // the two ints, so loading it at the next start runs out of data.
        settings.setRecord(1, new byte[] {0, 2, 'c', '/'}, 0, 4);
        settings.closeRecordStore();
        Phone.press("Back");
        Phone.await("YT Downloader");
        Phone.press("Exit");
        Phone.await("Launcher");
        Phone.restart();
        // Unreadable preferences end the start in an alert whose only command is Exit.
        Alert error = (Alert) Phone.await("YTDownload init error");
        assertEquals("Exit", Phone.labels(error));
        Phone.press("Exit");
        Phone.await("Launcher");
    }

    @Test
    public void aboutShowsTheAboutFormAndBackReturns() throws Exception {
        Phone.await("YT Downloader");
        Phone.press("About");
        Form about = (Form) Phone.await("About");
        assertEquals("\nYouTube Downloader v1.04(5)\nby Example Labs", Phone.text(about));
        Phone.press("Back");
        Phone.await("YT Downloader");
    }
}
