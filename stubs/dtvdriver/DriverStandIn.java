// Stand-in for the DVB driver app and its USB tuner, a host program and a device that are not
// here. It serves the driver's two loopback connections: commands on the control port and the
// transport stream on the transfer port. The "air" is a folder of transport stream files named by
// frequency in Hz (e.g. 506000000.ts); tuning to a frequency with a file locks and streams it.
package dtvdriver;

import info.welbedor.aerialtv.dvbservice.DeliverySystem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class DriverStandIn implements Closeable {
    private static final int PACKET_SIZE = 188;
    /** Packets of the file passed over per burst, one burst every BURST_MS. */
    private static final int BURST_PACKETS = 64;
    private static final long BURST_MS = 10;

    private static final int CMD_RESET = 1;
    private static final int CMD_TUNE = 2;
    private static final int CMD_STATUS = 3;
    private static final int CMD_SET_PIDS = 4;
    private static final int CMD_CAPABILITIES = 5;

    private final File air;
    private final Set<DeliverySystem> systems;
    private final int vendorId;
    private final int productId;
    private final long freqMin;
    private final long freqMax;
    private final long freqStep;

    private ServerSocket controlServer;
    private ServerSocket transferServer;
    private Thread sessionThread;
    private volatile boolean closed = false;

    // the connection pair being served
    private volatile Socket control;
    private volatile Socket transfer;

    // tuner state, guarded by "this"
    private byte[] stream = null;   // the tuned file's packets, null when nothing is on air there
    private int position = 0;       // next packet of stream to send
    private Set<Integer> pids = null; // null until the first set PIDs: nothing is sent

    public DriverStandIn(File air, Set<DeliverySystem> systems) {
        this(air, systems, 0x0bda, 0x2838, 174000000L, 862000000L, 1000L);
    }

    public DriverStandIn(File air, Set<DeliverySystem> systems, int vendorId, int productId, long freqMin, long freqMax, long freqStep) {
        this.air = air;
        this.systems = systems.isEmpty() ? EnumSet.noneOf(DeliverySystem.class) : EnumSet.copyOf(systems);
        this.vendorId = vendorId;
        this.productId = productId;
        this.freqMin = freqMin;
        this.freqMax = freqMax;
        this.freqStep = freqStep;
    }

    /**
     * Binds both ports on the loopback address and serves one connection pair at a time, each
     * pair after the previous one has gone.
     */
    public synchronized void start() throws IOException {
        if (sessionThread != null) return;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        controlServer = new ServerSocket(0, 5, loopback);
        transferServer = new ServerSocket(0, 5, loopback);
        sessionThread = new Thread("driver stand-in") {
            @Override
            public void run() {
                while (!closed) {
                    try {
                        // the app opens the transfer connection first
                        transfer = transferServer.accept();
                        control = controlServer.accept();
                        serve(control, transfer);
                    } catch (IOException e) {
                        // the app went away, or close() was called
                    } finally {
                        endSession();
                    }
                }
            }
        };
        sessionThread.setDaemon(true);
        sessionThread.start();
    }

    public int getControlPort() {
        return controlServer.getLocalPort();
    }

    public int getTransferPort() {
        return transferServer.getLocalPort();
    }

    public String getDeviceName() {
        return "/dev/bus/usb/001/002";
    }

    public int getVendorId() {
        return vendorId;
    }

    public int getProductId() {
        return productId;
    }

    /**
     * Stops serving and closes every socket. Calling it again does nothing.
     */
    @Override
    public void close() {
        Thread t;
        synchronized (this) {
            if (closed) return;
            closed = true;
            t = sessionThread;
        }
        closeQuietly(controlServer);
        closeQuietly(transferServer);
        endSession();
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void endSession() {
        closeQuietly(control);
        closeQuietly(transfer);
        synchronized (this) {
            stream = null;
            position = 0;
            pids = null;
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Answers commands until the control connection ends, while a second thread streams.
     */
    private void serve(final Socket control, final Socket transfer) throws IOException {
        control.setTcpNoDelay(true);
        Thread writer = new Thread("driver stand-in stream") {
            @Override
            public void run() {
                stream(control, transfer);
            }
        };
        writer.setDaemon(true);
        writer.start();
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(control.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(control.getOutputStream()));
            while (!closed) {
                int command = in.read();
                if (command < 0) return; // the app disconnected
                int count = in.readUnsignedByte();
                long[] args = new long[count];
                for (int i = 0; i < count; i++)
                    args[i] = in.readLong();
                long[] reply = execute(command, args);
                out.writeByte(command);
                out.writeByte(reply.length);
                for (long l : reply)
                    out.writeLong(l);
                out.flush();
            }
        } finally {
            closeQuietly(transfer);
            writer.interrupt();
            try {
                writer.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Runs one command; the reply starts with the status, 1 on success and 0 on failure.
     */
    private synchronized long[] execute(int command, long[] args) {
        switch (command) {
            case CMD_RESET:
                stream = null;
                position = 0;
                return new long[] {1};
            case CMD_TUNE:
                if (args.length < 3) return new long[] {0};
                stream = null;
                position = 0;
                if (!supports(args[2])) return new long[] {0};
                stream = readAir(args[0]);
                return new long[] {1};
            case CMD_STATUS:
                long on = stream != null ? 1 : 0;
                return new long[] {1, 80 * on, 30 * on, 0, 0, on, on, on, on};
            case CMD_SET_PIDS:
                pids = new HashSet<>();
                for (long pid : args)
                    pids.add((int) pid);
                return new long[] {1};
            case CMD_CAPABILITIES:
                long mask = 0;
                for (DeliverySystem d : systems)
                    mask |= 1L << d.ordinal();
                return new long[] {1, mask, freqMin, freqMax, freqStep, vendorId, productId};
            default:
                return new long[] {0};
        }
    }

    private boolean supports(long ordinal) {
        for (DeliverySystem d : systems)
            if (d.ordinal() == ordinal) return true;
        return false;
    }

    /**
     * The whole packets of the file for this frequency, from its first sync byte; null when there
     * is no such file or it holds no packet.
     */
    private byte[] readAir(long frequency) {
        File f = new File(air, frequency + ".ts");
        if (!f.isFile()) return null;
        try {
            byte[] data = Files.readAllBytes(f.toPath());
            int start = 0;
            while (start < data.length && data[start] != 0x47) start++;
            int packets = (data.length - start) / PACKET_SIZE;
            if (packets == 0) return null;
            byte[] ret = new byte[packets * PACKET_SIZE];
            System.arraycopy(data, start, ret, 0, ret.length);
            return ret;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Every BURST_MS passes over the next BURST_PACKETS packets of the tuned file (looping it)
     * and sends those on the PIDs last set. When the stream connection fails, the control one is
     * closed too, so the session ends.
     */
    private void stream(Socket control, Socket transfer) {
        byte[] burst = new byte[BURST_PACKETS * PACKET_SIZE];
        try {
            OutputStream out = transfer.getOutputStream();
            long next = System.currentTimeMillis();
            while (!closed && !transfer.isClosed()) {
                int length = 0;
                synchronized (this) {
                    if (stream != null && pids != null && !pids.isEmpty()) {
                        for (int i = 0; i < BURST_PACKETS; i++) {
                            int pid = ((stream[position + 1] & 0x1F) << 8) | (stream[position + 2] & 0xFF);
                            if (pids.contains(pid)) {
                                System.arraycopy(stream, position, burst, length, PACKET_SIZE);
                                length += PACKET_SIZE;
                            }
                            position += PACKET_SIZE;
                            if (position >= stream.length) position = 0;
                        }
                    }
                }
                if (length > 0) out.write(burst, 0, length);
                next += BURST_MS;
                long wait = next - System.currentTimeMillis();
                if (wait > 0) Thread.sleep(wait);
                else next = System.currentTimeMillis();
            }
        } catch (IOException | InterruptedException e) {
            // the app closed the stream: the session ends
        } finally {
            closeQuietly(transfer);
            closeQuietly(control);
        }
    }
}
