/*
 * Turns the fetched config text into its plain form; StartApp's sample server writes exactly this
 * Base64 encoding.
 */
package my.alvinex.common.codec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Decodes the config file as the config server sends it: UTF-8 text in Base64.
 */
public final class Decoder {

    /**
     * No setup is needed; decode works without calling this first.
     */
    public static void init() {
    }

    /** Text not in Base64 decodes to nothing, which the caller's parse rejects. */
    public static String decode(String data) {
        try {
            // trim drops a trailing newline from the file; DEFAULT also accepts line breaks inside
            // the Base64.
            return new String(Base64.decode(data.trim(), Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
