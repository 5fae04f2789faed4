package javax.microedition.content;

import java.io.IOException;

/**
 * Stand-in for the phone's JSR-211 content handler registry (no served package has JSR-211): a
 * phone with no content handler installed, so invoke refuses every URL, as JSR-211 does for a URL
 * that no handler takes, and the MIDlet plays the file itself.
 */
public class Registry {
    public static Registry getRegistry(String classname) {
        return new Registry();
    }

    public boolean invoke(Invocation invocation) throws IOException {
        throw new IOException("No content handler for " + invocation.getURL());
    }
}
