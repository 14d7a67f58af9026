/*
 * Holds one profile record, read from a text line of six pipe-separated fields that may be
 * followed by a colon and a payload. parse takes everything after the first colon as the payload,
 * splits the rest on a literal "|" and fills the fields in order, throwing if there are fewer than
 * six. toString joins the six fields back with "|" but leaves out the payload, so
 * parse(toString()) yields an empty payload.
 */
package app.profile;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class Profile {

    public String payload;
    public int kind;
    public int order;
    public String name;
    public String address;
    public String secret;
    public long timestamp;

    public static Profile parse(String raw) {
        String payload = "";
        final int index = raw.indexOf(':');
        if (-1 != index) {
            payload = raw.substring(index < raw.length() ? index + 1 : payload.length());
            raw = raw.substring(0, index);
        }
        // Pattern.quote is needed because TextUtils.split takes a regular expression, in which a
        // bare "|" would match the empty string.
        final String[] fields = TextUtils.split(raw, Pattern.quote("|"));

        if (fields.length < 6) {
            throw new IllegalArgumentException("Wrong number of fields.");
        }

        final Profile profile = new Profile();

        profile.payload = payload;
        profile.kind = Integer.parseInt(fields[0]);
        profile.order = Integer.parseInt(fields[1]);
        profile.name = fields[2];
        profile.address = fields[3];
        profile.secret = fields[4];
        profile.timestamp = Long.parseLong(fields[5]);

        return profile;
    }

    @Override
    public String toString() {
        return TextUtils.join("|", new Object[]{kind, order, name, address, secret, timestamp});
    }
}
