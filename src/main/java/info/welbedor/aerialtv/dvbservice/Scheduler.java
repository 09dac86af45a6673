package info.welbedor.aerialtv.dvbservice;

import info.welbedor.aerialtv.dvbservice.commands.StatusCommand;

/**
 * Delivers a status after a delay. This interface does not fix the unit of delay.
 */
public interface Scheduler {
    void schedule(StatusCommand.Status status, long delay);
}
