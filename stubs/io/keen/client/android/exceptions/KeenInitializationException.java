/*
 * Stand-in for the Keen IO Android client 1.x
 * (io.keen.client.android.exceptions.KeenInitializationException): thrown by
 * KeenClient.initialize for a configuration it can't use.
 */
package io.keen.client.android.exceptions;

public class KeenInitializationException extends KeenException {
    public KeenInitializationException(String message) {
        super(message);
    }
}
