/*
 * A one-method callback for the controller's status polling; each poll delivers both values
 * together.
 */
package info.welbedor.aerialtv.dvbservice;

import info.welbedor.aerialtv.dvbservice.commands.StatusCommand;

/**
 * Hears each status the controller polls, with the count of stream bytes read so far.
 */
public interface StatusListener {
    void onStatus(StatusCommand.Status status, long bytesRead);
}
