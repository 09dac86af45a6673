/*
 * Holds two TCP links to NetworkUtils.getLocalhost(): a control socket read and written through
 * data streams, and a transport channel whose bytes a TsReader consumes. open must run first, on
 * the worker task; until then every getter except getDeviceName returns null. closeAll may run
 * more than once, from onStop and from the worker's finally block.
 */
package info.welbedor.aerialtv.dvbservice;

import android.os.Build;

import info.welbedor.aerialtv.dvbservice.commands.CapabilitiesCommand;
import info.welbedor.aerialtv.stream.TsReader;
import info.welbedor.aerialtv.tools.IoUtils;
import info.welbedor.aerialtv.tools.ManagedTask;
import info.welbedor.aerialtv.tools.NetworkUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.nio.channels.SocketChannel;

public class DvbConnection {
    private final int controlPort;
    private final int transportPort;
    private final String deviceName;

    private SocketChannel channel = null;
    private Socket socket = null;
    private TsReader processor = null;
    private DataInputStream input = null;
    private DataOutputStream output = null;

    private CapabilitiesCommand.Capabilities status;

    DvbConnection(int controlPort, int transportPort, String deviceName) {
        this.controlPort = controlPort;
        this.transportPort = transportPort;
        this.deviceName = deviceName;
    }

    void open(final ManagedTask t) throws IOException {
        channel = SocketChannel.open();
        // Connects the transport channel before the control socket. If either connect fails, open
        // throws, and the fields set so far are left for closeAll.
        channel.connect(new InetSocketAddress(NetworkUtils.getLocalhost(), transportPort));
        socket = new Socket(NetworkUtils.getLocalhost(), controlPort);

        socket.setTcpNoDelay(true);
        // Control reads that block for 15 s throw SocketTimeoutException, which the worker loop
        // treats as a failed command rather than a lost device.
        socket.setSoTimeout(15000);
        // The option is set on the channel only from API level N onward, where this call is
        // available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) channel.setOption(StandardSocketOptions.TCP_NODELAY, true);

        processor = new TsReader(channel);
        // The reader runs as a subtask of the task passed in and reads the channel alongside the
        // control commands.
        t.runSubtask(processor);

        input = new DataInputStream(socket.getInputStream());
        output = new DataOutputStream(socket.getOutputStream());

        // Runs last, after input and output are set, because the capabilities query receives this
        // connection. Its result is what getStatus returns.
        status = CapabilitiesCommand.getCapabilities(this);
    }

    public String getDeviceName() {
        return deviceName;
    }

    public CapabilitiesCommand.Capabilities getStatus() {
        return status;
    }

    public DataInputStream getInput() {
        return input;
    }

    public DataOutputStream getOutput() {
        return output;
    }

    void closeAll() {
        IoUtils.close(input);
        IoUtils.close(output);
        IoUtils.close(channel);
        IoUtils.close(socket);
    }

    /**
     * Null until open has created the reader.
     */
    TsReader getProcessor() {
        return processor;
    }
}
