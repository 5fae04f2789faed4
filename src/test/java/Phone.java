import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

import stubs.StandInServer;

/**
 * The MIDlet in MicroEmulator's Headless host, as the README starts it, against the stand-in
 * server, used as a person would: through its screens and their commands. Each test class runs in
 * a JVM of its own, with a home folder of its own that holds the phone's memory and record stores.
 */
final class Phone {
    static HttpServer server;
    static File home;

    /** Starts the server and the MIDlet; memories: the phone's file roots, made under home. */
    static void start(String... memories) throws Exception {
        // Port 0 takes a free port; restart writes it into the JAD.
        server = StandInServer.start(0);
        home = Files.createTempDirectory("phone").toFile();
        // Setting user.home gives each JVM its own phone memory and record stores.
        System.setProperty("user.home", home.getPath());
        // The filesystem folder is made even when no memory is named, as in NoMemoryTest.
        new File(home, ".microemulator/filesystem").mkdirs();
        for (String memory : memories) {
            new File(home, ".microemulator/filesystem/" + memory).mkdirs();
        }
        restart();
        await("YT Downloader");
    }

    /** Starts the MIDlet anew, as after Exit; the caller waits for its first screen. */
    static void restart() throws Exception {
        String site = "http://127.0.0.1:" + server.getAddress().getPort();
        File jad = new File(home, "YTDownloader.jad");
        String text = new String(Files.readAllBytes(new File("src/main/jad/YTDownloader.jad").toPath()));
        try (FileWriter out = new FileWriter(jad)) {
            // Points the JAD from its default server at the running one.
            out.write(text.replace("http://127.0.0.1:8765", site));
        }
        // --rms file keeps the record stores in files, so the preferences survive a restart.
        Headless.main(new String[] {"--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem",
                "--propertiesjad", jad.getPath(), "YTDownloader"});
    }

    static File memory(String name) {
        return new File(home, ".microemulator/filesystem/" + name);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static Displayable await(String title) throws InterruptedException {
        return await(title, null);
    }

    /**
     * Waits up to 20 s for a screen of that title other than old, shown 50 ms on end (not one that
     * the screen queued next replaces at once), and returns it.
     */
    static Displayable await(String title, Displayable old) throws InterruptedException {
        Displayable seen = null;
        // 400 polls of 50 ms make the 20 s.
        for (int i = 0; i < 400; i++) {
            Displayable d = current();
            // A screen is returned only when the same one is seen on two polls in a row.
            if (d != null && d == seen) {
                return d;
            }
            // old, null and screens of another title reset seen.
            seen = d != old && d != null && title.equals(d.getTitle()) ? d : null;
            Thread.sleep(50);
        }
        throw new AssertionError("no screen \"" + title + "\"; showing " + describe(current()));
    }

    /** Waits up to 20 s for that screen. */
    static void await(Displayable screen) throws InterruptedException {
        for (int i = 0; i < 400 && current() != screen; i++) {
            Thread.sleep(50);
        }
        if (current() != screen) {
            throw new AssertionError("not back on " + describe(screen) + "; showing " + describe(current()));
        }
    }

    static String describe(Displayable d) {
        if (d instanceof Alert) {
            return d.getTitle() + ": " + ((Alert) d).getString();
        }
        return d == null ? "nothing" : d.getTitle();
    }

    static Vector<Command> commands(Displayable d) throws Exception {
        // getCommands is called by reflection, with setAccessible, since Displayable does not list
        // its commands publicly.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return (Vector<Command>) commands.invoke(d);
    }

    static String labels(Displayable d) throws Exception {
        StringBuilder labels = new StringBuilder();
        for (Command c : commands(d)) {
            // Labels appear in the order the commands were added, as in "Back, Video, Audio".
            labels.append(labels.length() == 0 ? "" : ", ").append(c.getLabel());
        }
        return labels.toString();
    }

    /** Chooses the command of that label on the current screen. */
    static void press(String label) throws Exception {
        Displayable d = current();
        for (Command c : commands(d)) {
            if (c.getLabel().equals(label)) {
                // Runs the command on the test's thread, as the display does for a key press.
                display().commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + describe(d) + ": " + labels(d));
    }

    /** Types the query in the search form and chooses Search; returns that search form. */
    static Form search(String query) throws Exception {
        Form search = (Form) await("YT Downloader");
        ((TextField) search.get(0)).setString(query);
        press("Search");
        return search;
    }

    /** Selects entry index of the form's item at itemIndex, as the phone's select key does. */
    static void select(Form form, int itemIndex, int index) throws Exception {
        ChoiceGroup choice = (ChoiceGroup) form.get(itemIndex);
        // setSelectedIndex alone tells the form's listener nothing, so the listener is fired by
        // reflection.
        choice.setSelectedIndex(index, true);
        Method fire = Form.class.getDeclaredMethod("fireItemStateListener", Item.class);
        fire.setAccessible(true);
        fire.invoke(form, choice);
    }

    /** The text of the form's StringItems. */
    static String text(Form form) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof StringItem) {
                // The texts are joined with no separator; line breaks come from the items
                // themselves.
                text.append(((StringItem) form.get(i)).getText());
            }
        }
        return text.toString();
    }

    static String[] entries(Form form, int itemIndex) {
        ChoiceGroup choice = (ChoiceGroup) form.get(itemIndex);
        String[] entries = new String[choice.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = choice.getString(i);
        }
        return entries;
    }
}
