/*
 * Turns periodic status reports into the look of an AnimatedProgress. It shows the idle image
 * while unlocked, and otherwise a frame chosen from the bit error rate when all reception flags
 * are set and data is flowing. The byte-count comparison runs on the calling thread, while the
 * view update is posted to the view's UI thread.
 */
package info.welbedor.aerialtv.tools;

import info.welbedor.aerialtv.dvbservice.StatusListener;
import info.welbedor.aerialtv.dvbservice.commands.StatusCommand;

public class ProgressUpdater implements StatusListener {
    private final AnimatedProgress progressView;
    private long lastBytesRead = 0;

    public ProgressUpdater(final AnimatedProgress progressView) {
        super();
        this.progressView = progressView;
    }

    @Override
    public void onStatus(final StatusCommand.Status status, long bytesRead) {
        // Compares against the count of the previous call; the first call compares against 0.
        final boolean streaming = (bytesRead - lastBytesRead) > 1;
        // Stored for the next report's comparison before the update is posted.
        lastBytesRead = bytesRead;

        progressView.post(new Runnable() {
            @Override
            public void run() {
                if (!status.locked) {
                    progressView.showIdle();
                } else {
                    if (status.hasSync && status.hasCarrier && status.hasSignal && streaming) {
                        // map the error count onto a 0..100 percentage

                        int percentage = 100 - (100 * status.ber /50);
                        if (percentage < 0) percentage = 0;
                        if (percentage > 100) percentage = 100;
                        progressView.setProgress(percentage);
                    } else {
                        // Locked but missing a flag, or with no data flowing, shows the first
                        // animation frame.
                        progressView.setProgress(0);
                    }
                }
            }
        });
    }
}
