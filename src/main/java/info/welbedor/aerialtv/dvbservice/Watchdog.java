/*
 * Single hook that channel search calls each time useful table data arrives.
 */
package info.welbedor.aerialtv.dvbservice;

interface Watchdog {
    void check();
}
