/*
 * An IOException subtype that adds no fields or constructors.
 */
package info.welbedor.aerialtv.channel;

import java.io.IOException;

public class ChannelException extends IOException {
}
