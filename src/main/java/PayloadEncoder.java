/**
 * Base64 (RFC 4648, with '=' padding), which a phone's Java lacks.
 */
final class PayloadEncoder {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    static String encode(byte[] data) {
        StringBuffer text = new StringBuffer();
        // Each pass packs up to three bytes into a 24-bit group, high byte first, with absent
        // bytes left zero; "v" alone gives 0x760000, which encodes as "dg==".
        for (int i = 0; i < data.length; i += 3) {
            int group = (data[i] & 0xFF) << 16;
            if (i + 1 < data.length) {
                group |= (data[i + 1] & 0xFF) << 8;
            }
            if (i + 2 < data.length) {
                group |= data[i + 2] & 0xFF;
            }
            text.append(ALPHABET.charAt(group >> 18));
            text.append(ALPHABET.charAt((group >> 12) & 63));
            // '=' stands for each character whose bits would come from an absent byte, so the
            // length is always a multiple of four.
            text.append(i + 1 < data.length ? ALPHABET.charAt((group >> 6) & 63) : '=');
            text.append(i + 2 < data.length ? ALPHABET.charAt(group & 63) : '=');
        }
        return text.toString();
    }
}
