/*
 * Stand-in for the Keen IO Android client 1.x (io.keen.client.android.UploadFinishedCallback):
 * called once an upload has ended. See KeenClient.
 */
package io.keen.client.android;

public interface UploadFinishedCallback {
    void callback();
}
