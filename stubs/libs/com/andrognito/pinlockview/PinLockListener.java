// Stand-in for PinLockView's listener (the library is not served by the registry here).
package com.andrognito.pinlockview;

/**
 * Told how the PIN typed on a {@link PinLockView} changes.
 */
public interface PinLockListener {

    /** The PIN has reached its full length. */
    void onComplete(String pin);

    /** The PIN has been emptied. */
    void onEmpty();

    /** A digit was added or removed; the PIN is not empty. */
    void onPinChange(int pinLength, String intermediatePin);
}
