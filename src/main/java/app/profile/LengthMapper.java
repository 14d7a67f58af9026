/*
 * Interface that maps a string to an int measure.
 */
package app.profile;

public interface LengthMapper {
    public int measure(String input);
}
