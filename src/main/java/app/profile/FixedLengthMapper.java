/*
 * Returns 256 for every input without reading the string.
 */
package app.profile;

public class FixedLengthMapper implements LengthMapper {
    @Override
    public int measure(String value) {
        return 256;
    }
}
