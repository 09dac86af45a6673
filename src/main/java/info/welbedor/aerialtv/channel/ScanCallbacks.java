/*
 * Merges BackoffController.Listener and TuneCallbacks into one interface and adds no methods.
 */
package info.welbedor.aerialtv.channel;

import info.welbedor.aerialtv.driver.BackoffController;

public interface ScanCallbacks extends BackoffController.Listener, TuneCallbacks {
}
