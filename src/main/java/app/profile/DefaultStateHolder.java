/*
 * Ready only once setState stores 256; the starting value 291 means not ready, and the profile
 * argument is ignored.
 */
package app.profile;

public class DefaultStateHolder implements StateHolder {

    private int result = 291;

    @Override
    public void setState(int value, Profile profile) {
        result = value;
    }

    @Override
    public boolean isReady() {
        return (256 == result);
    }
}
