/*
 * Interface for an object that is given an int and a Profile and is asked whether it is ready.
 */
package app.profile;

public interface StateHolder {
    void setState(int bits, Profile profile);
    boolean isReady();
}
