import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Spacer;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

import org.junit.BeforeClass;
import org.junit.Test;

/** Video and audio downloads, Cancel and Open, into the memory "c/". Each test starts and ends on the search form. */
public class DownloadTest {
    @BeforeClass
    public static void start() throws Exception {
        // Makes the folder of memory "c" before the MIDlet starts, so Preferences lists "c/".
        Phone.start("c");
    }

    /** Sets the MP3 quality and video format in Preferences, with "c/" in use. */
    static void preferences(int mp3Quality, int videoFormat) throws Exception {
        Phone.press("Preferences");
        Form preferences = (Form) Phone.await("Preferences");
        // Item 0, the memory, is left as it is; items 1 and 2 are the quality and format lists.
        Phone.select(preferences, 1, mp3Quality);
        Phone.select(preferences, 2, videoFormat);
        Phone.press("OK");
    }

    /** Searches for the query and chooses the first result: its details form. */
    static Form details(String query) throws Exception {
        // The search, results and details forms all have the title "YT Downloader", so the form
        // just left is passed as old to wait for the next one.
        Form results = (Form) Phone.await("YT Downloader", Phone.search(query));
        Phone.select(results, 1, 0);
        return (Form) Phone.await("YT Downloader", results);
    }

    /** Chooses Video or Audio on the details and waits for the download to end in "Saved as". */
    static Alert save(String command) throws Exception {
        Phone.press(command);
        return (Alert) Phone.await("Saved as");
    }

    /** From the details, back to the search form. */
    static void back(Form details) throws Exception {
        Phone.await(details);
        Phone.press("Back");
        Phone.await("YT Downloader", details);
    }

    @Test
    public void videoSavesTheFileTheAnswerNamesInEachFormat() throws Exception {
        String[] names = {"Cat_Plays_the_Piano.3gp", "Cat_Plays_the_Piano.mp4"};
        for (int format = 0; format < 2; format++) {
            preferences(0, format);
            Form details = details("cat piano");
            assertEquals("c/" + names[format], save("Video").getString());
            // The expected size doubles with the format: 48000 bytes for the .3gp, 96000 for the
            // .mp4.
            assertEquals(48 * 1000 * (format + 1), Phone.memory("c/" + names[format]).length());
            // This Back leaves the "Saved as" alert; back then leaves the details.
            Phone.press("Back");
            back(details);
        }
    }

    @Test
    public void videoShowsTheConversionErrorOfAWithdrawnVideoAndAFailedConversion() throws Exception {
        preferences(0, 0);
        Form details = details("station tour");
        Phone.press("Video");
        assertEquals("This video can't be converted.", ((Alert) Phone.await("Error")).getString());
        // Pressing labels(current) works only while the alert has one command, since labels joins
        // all of them with ", ".
        Phone.press(Phone.labels(Phone.current()));
        Phone.await(details);

        // A /convert context answering 503 with no body makes the conversion fail; finally removes
        // it so later tests don't meet it.
        Phone.server.createContext("/convert", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        try {
            Phone.press("Video");
            assertEquals("Unable to get video. Please try again.", ((Alert) Phone.await("Error")).getString());
        } finally {
            Phone.server.removeContext("/convert");
        }
        Phone.press(Phone.labels(Phone.current()));
        back(details);
    }

    @Test
    public void audioSavesTheWholeMp3OfUnknownLengthNamedByTheServerInTheChosenQuality() throws Exception {
        preferences(1, 0);
        Form details = details("morning train");
        Phone.press("Audio");
        assertEquals("", ((Alert) Phone.await("Downloading")).getString());
        assertEquals("c/Morning_Train_Ride_128kbps.mp3", ((Alert) Phone.await("Saved as")).getString());
        // 215 is the 3:35 video in seconds and 128 the Medium bit rate the name shows: 215 * 128 *
        // 16 = 440320 bytes.
        assertEquals(215 * 128 * 16, Phone.memory("c/Morning_Train_Ride_128kbps.mp3").length());
        Phone.press("Back");
        back(details);
    }

    @Test
    public void cancelEndsADownloadAndLeavesNoFile() throws Exception {
        preferences(0, 1);
        Form details = details("rain forest");
        Phone.press("Video");
        Phone.await("Downloading");
        assertTrue(Phone.memory("c/Rain_in_the_Forest.mp4").exists());
        Phone.press("Cancel");
        Phone.await(details);
        // The sleep gives the download's thread time to remove the file before its absence is
        // checked.
        Thread.sleep(500);
        assertFalse(Phone.memory("c/Rain_in_the_Forest.mp4").exists());

        Phone.press("Audio");
        Phone.await("Please wait");
        Phone.press("Cancel");
        Phone.await(details);
        // After three seconds the details must still be current, and no file starting with "Rain"
        // may remain in "c".
        Thread.sleep(3000);
        assertEquals(details, Phone.current());
        assertEquals(0, Phone.memory("c").list((dir, name) -> name.startsWith("Rain")).length);
        back(details);
    }

    @Test
    public void openPlaysTheSavedFileUntilStopBackAndTheHostsPauseAndDestroyStopAndCloseIt() throws Exception {
        preferences(0, 0);
        Form details = details("cat piano");
        save("Video");
        Phone.press("Open");
        Form playing = (Form) Phone.await("Playing");
        assertTrue(playing.get(0) instanceof Spacer);
        assertEquals("Stop/Back, Pause", Phone.labels(playing));
        Phone.press("Pause");
        assertEquals("Stop/Back, Start", Phone.labels(playing));
        Phone.press("Start");
        assertEquals("Stop/Back, Pause", Phone.labels(playing));
        Phone.press("Stop/Back");
        Phone.await(details);

        save("Audio");
        // Deleting the just-saved MP3 makes Open fail with an Error alert.
        Phone.memory("c/Cat_Plays_the_Piano_64kbps.mp3").delete();
        Phone.press("Open");
        Phone.await("Error");
        Phone.press(Phone.labels(Phone.current()));
        Phone.await(details);

        save("Audio");
        Phone.press("Open");
        playing = (Form) Phone.await("Playing");
        assertEquals("Cat Plays the Piano\n", Phone.text(playing));
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // The private field player is read by reflection; pauseApp must leave it PREFETCHED and
        // destroyApp must close it.
        Field field = midlet.getClass().getDeclaredField("player");
        field.setAccessible(true);
        Player player = (Player) field.get(midlet);
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertEquals(Player.PREFETCHED, player.getState());
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        assertEquals(Player.CLOSED, player.getState());
        Phone.restart();
        Phone.await("YT Downloader");
    }
}
