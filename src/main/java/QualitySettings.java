/*
 * Mirrors three static preferences into one record of the record store "QualitySettings". Load
 * fills the fields from record 1 when the store holds a record. Each setter assigns its field and
 * then saves all three, writing record 1, or adding it when the store is empty.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The preferences, kept in the record store "QualitySettings" so that they survive a restart:
 * the memory in use ("" until one is chosen), the MP3 quality (0 Low, 1 Medium, 2 High) and the
 * video format (0 3GP, 1 MPEG-4).
 */
final class QualitySettings {
    private static String memory = "";
    private static int mp3Quality = 0;
    private static int videoFormat = 0;

    static void load() throws Exception {
        RecordStore store = RecordStore.openRecordStore("QualitySettings", true);
        try {
            if (store.getNumRecords() > 0) {
                // Fields are read in the order save writes them, a UTF string then two ints; data
                // shorter than that makes a read throw EOFException out of load.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                memory = in.readUTF();
                mp3Quality = in.readInt();
                videoFormat = in.readInt();
            }
        } finally {
            store.closeRecordStore();
        }
    }

    private static void save() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(memory);
        out.writeInt(mp3Quality);
        out.writeInt(videoFormat);
        byte[] record = bytes.toByteArray();
        RecordStore store = RecordStore.openRecordStore("QualitySettings", true);
        try {
            if (store.getNumRecords() == 0) {
                // A record added to a new, empty store gets id 1, the id that load and later saves
                // use.
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    static String memory() {
        return memory;
    }

    static void setMemory(String newMemory) throws Exception {
        // The field changes before save, so it keeps the new value even when save throws.
        memory = newMemory;
        save();
    }

    static int mp3Quality() {
        return mp3Quality;
    }

    static void setMp3Quality(int quality) throws Exception {
        mp3Quality = quality;
        save();
    }

    static int videoFormat() {
        return videoFormat;
    }

    static void setVideoFormat(int format) throws Exception {
        videoFormat = format;
        save();
    }
}
