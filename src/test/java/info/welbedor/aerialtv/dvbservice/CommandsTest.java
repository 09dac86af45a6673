package info.welbedor.aerialtv.dvbservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import info.welbedor.aerialtv.dvbservice.commands.StatusCommand;
import info.welbedor.aerialtv.dvbservice.commands.TuneCommand;
import info.welbedor.aerialtv.tools.ManagedTask;
import info.welbedor.aerialtv.tools.TaskThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Device commands over a real DvbConnection, the test playing the driver's control socket.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

    @Test
    public void commandsSendRequestsAndCheckReplies() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        ServerSocket control = new ServerSocket(0, 1, loopback);
        ServerSocketChannel transport = ServerSocketChannel.open().bind(new InetSocketAddress(loopback, 0));
        final DvbConnection connection = new DvbConnection(control.getLocalPort(), transport.socket().getLocalPort(), "Stick");
        final List<Object> results = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch done = new CountDownLatch(1);
        TaskThread.execute(new ManagedTask() {
            @Override
            protected void execute() throws IOException {
                connection.open(this); // asks for the capabilities
                results.add(connection.getStatus().supportedDeliverySystems);
                results.add(StatusCommand.getStatus(connection));
                for (int i = 0; i < 3; i++) {
                    try {
                        StatusCommand.getStatus(connection);
                        results.add("no error");
                    } catch (IOException e) {
                        results.add(e.getMessage());
                    }
                }
                TuneCommand.tune(connection, 658000000L, 8000000L, DeliverySystem.DVBT2);
                results.add("tuned");
            }
        }, new TaskThread.CompletionListener() {
            @Override
            public void onComplete(List<Exception> e) {
                done.countDown();
            }
        });

        SocketChannel stream = transport.accept();
        Socket socket = control.accept();
        socket.setSoTimeout(5000);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        List<String> requests = new ArrayList<>();

        requests.add(request(in));
        reply(out, 5, 1, 0b110, 474000000L, 858000000L, 1000000L, 0x1234, 0x5678);
        requests.add(request(in));
        // signal, snr, ber, uncorrected, then flags: only exactly 1 is true
        reply(out, 3, 1, 80, 20, 3, 4, 1, 2, 0, 1);
        requests.add(request(in));
        reply(out, 3, 0, 80, 20, 3, 4, 1, 1, 1, 1);
        requests.add(request(in));
        reply(out, 4, 1, 80, 20, 3, 4, 1, 1, 1, 1);
        requests.add(request(in));
        out.write(3);
        out.write(0);
        requests.add(request(in));
        reply(out, 2, 1);

        assertTrue(done.await(5, TimeUnit.SECONDS));
        connection.closeAll();
        stream.close();
        socket.close();
        control.close();
        transport.close();

        assertEquals(Arrays.asList("5[]", "3[]", "3[]", "3[]", "3[]", "2[658000000, 8000000, 1]"), requests);
        assertEquals(6, results.size());
        assertEquals(EnumSet.of(DeliverySystem.DVBT2, DeliverySystem.DVBC), results.get(0));
        StatusCommand.Status status = (StatusCommand.Status) results.get(1);
        assertEquals(80, status.signal);
        assertEquals(20, status.snr);
        assertEquals(3, status.ber);
        assertEquals(4, status.uncorrected);
        assertTrue(status.locked);
        assertFalse(status.hasSignal);
        assertFalse(status.hasCarrier);
        assertTrue(status.hasSync);
        assertEquals("Command returned failure", results.get(2));
        assertEquals("Response does not match request, expected 3 but got 4", results.get(3));
        assertEquals("Payload size is 0", results.get(4));
        assertEquals("the replies kept in step", "tuned", results.get(5));
    }

    /** Reads one request: command id, count, that many longs. */
    private static String request(DataInputStream in) throws IOException {
        int command = in.readUnsignedByte();
        long[] args = new long[in.readUnsignedByte()];
        for (int i = 0; i < args.length; i++) args[i] = in.readLong();
        return command + Arrays.toString(args);
    }

    /** Writes one reply: command id, count, status and values as longs. */
    private static void reply(DataOutputStream out, int command, long... longs) throws IOException {
        out.write(command);
        out.write(longs.length);
        for (long value : longs) out.writeLong(value);
        out.flush();
    }
}
