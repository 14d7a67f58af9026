/*
 * Callback interface with three notifications, each carrying one int value.
 */
package app.profile;

public interface EventListener {
    void onSizeChanged(int value);
    void onStateChanged(int value);
    void onError(int value);
}
