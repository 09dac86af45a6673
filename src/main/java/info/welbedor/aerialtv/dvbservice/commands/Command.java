/*
 * Base type for an operation that runs against a DvbConnection and yields a result.
 */
package info.welbedor.aerialtv.dvbservice.commands;

import java.io.IOException;

import info.welbedor.aerialtv.dvbservice.DvbConnection;

public abstract class Command<T> {
    public abstract T execute(DvbConnection connection) throws IOException;
}
