/*
 * Enumerates the delivery systems DVBT, DVBT2 and DVBC, with no fields or behaviour.
 */
package info.welbedor.aerialtv.dvbservice;

public enum  DeliverySystem {
    DVBT,
    DVBT2,
    DVBC
}
