/*
 * An IOException subtype with no members of its own.
 */
package info.welbedor.aerialtv.dvbservice.commands;

import java.io.IOException;

public class DeviceIoException extends IOException {
}
