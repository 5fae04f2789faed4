/*
 * Compares PayloadEncoder with java.util.Base64 on each prefix of six bytes, lengths 0 to 6, so
 * that every remainder modulo 3 and high bytes such as 0xFF occur.
 */
import static org.junit.Assert.assertEquals;

import java.util.Base64;

import org.junit.Test;

public class PayloadEncoderTest {
    @Test
    public void encodesBase64WithPaddingForEveryRemainder() {
        byte[] data = {'v', '=', (byte) 0xFF, (byte) 0x80, 0, '&'};
        for (int length = 0; length <= data.length; length++) {
            byte[] part = java.util.Arrays.copyOf(data, length);
            assertEquals(Base64.getEncoder().encodeToString(part), PayloadEncoder.encode(part));
        }
    }
}
