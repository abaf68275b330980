/*
 * Stand-in for the Keen IO Android client 1.x (io.keen.client.android.exceptions.KeenException):
 * the client's checked exception. See KeenClient.
 */
package io.keen.client.android.exceptions;

public class KeenException extends Exception {
    public KeenException(String message) {
        super(message);
    }
}
