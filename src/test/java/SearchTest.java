/*
 * Checks search results and details, an empty search, and a search with the server stopped.
 * Methods run in name order so that the test prefixed z, which stops the server, runs last and
 * leaves the others a live server.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Search and the details of a result; the last test stops the server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SearchTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start("c");
    }

    @Test
    public void aSearchListsTheVideosHoldingEveryWordAndAChoiceShowsItsDetails() throws Exception {
        Form results = (Form) Phone.await("YT Downloader", Phone.search("train"));
        assertArrayEquals(new String[] {"Morning Train Ride (3:35)", "Night Train to the Coast (6:12)",
                "Old Train Station Tour (3:09)"}, Phone.entries(results, 1));

        // Words match regardless of case and all must be held: "RAIN forest" finds one video,
        // while "train" found three.
        results = (Form) Phone.await("YT Downloader", Phone.search("RAIN forest"));
        assertArrayEquals(new String[] {"Rain in the Forest (10:25)"}, Phone.entries(results, 1));
        Phone.select(results, 1, 0);
        Form details = (Form) Phone.await("YT Downloader", results);
        assertEquals("Back, Video, Audio", Phone.labels(details));
        assertTrue(details.get(1) instanceof ImageItem);
        // The details list title, duration as m:ss, uploader and views, then a blank line and the
        // description.
        assertEquals("Rain in the Forest\nDuration: 10:25\nUploaded by: QuietSounds\nViews: 88012\n\n"
                + "Ten minutes of rain on leaves, for sleep and study.", Phone.text(details));
        Phone.press("Back");
        Phone.await("YT Downloader", details);
    }

    @Test
    public void anEmptySearchDoesNothing() throws Exception {
        Form search = Phone.search("");
        // Half a second on, the search form is still current: an empty query shows no other
        // screen.
        Thread.sleep(500);
        assertEquals(search, Phone.current());
    }

    @Test
    public void zSearchWithTheServerDownShowsUnableToConnectThenTheSearchForm() throws Exception {
        Phone.server.stop(0);
        Phone.search("train");
        Alert error = (Alert) Phone.await("Error");
        // The error text is the assertion message, so a failure shows what followed "Unable to
        // connect. ".
        assertTrue(error.getString(), error.getString().startsWith("Unable to connect. "));
        Phone.press(Phone.labels(error));
        Phone.await("YT Downloader");
    }
}
