package info.welbedor.aerialtv.stream;

import android.annotation.SuppressLint;

import com.carrotsearch.hppc.IntObjectHashMap;
import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.cursors.IntCursor;

import info.welbedor.aerialtv.transport.PacketSink;
import info.welbedor.aerialtv.tools.IoUtils;
import info.welbedor.aerialtv.tools.ManagedTask;
import info.welbedor.common.ByteUtils;
import info.welbedor.common.Log;
import info.welbedor.common.PacketReader;

import java.io.IOException;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Task that reads data from socket and routes it to various {@link PacketSink} subclasses.
 * Those classes should be able to handle whole TS packets
 */
public class TsReader extends ManagedTask {

    private final static String TAG = TsReader.class.getSimpleName();

    private final PacketReader reader;

    /**
     * 188 bytes is the fixed MPEG transport stream packet size.
     */
    private final byte[] packetBuffer = new  byte[188];
    private final byte[] resyncBuffer = new  byte[188]; // we use this when we need to resync
    private final ArrayList<Integer> currentPids = new ArrayList<>();

    // while paused, packets are still read from the socket but not routed
    private volatile boolean paused = false;

    /**
     * All of the stuff below can be accessed by multiple threads, so use {@link #processorPool}
     * object to synchronize on
     */
    private final IntObjectMap<PacketSink> processorPool = new IntObjectHashMap<>(20);
    @SuppressLint("UseSparseArrays")
    private final Map<PacketSink, Set<Integer>> pidOwners = new HashMap<>();


    /**
     * Construct a stream reader
     *
     * @param sc socket channel that outputs a transport stream
     */
    public TsReader(SocketChannel sc) throws SocketException {
        this.reader = new PacketReader(sc, 188);
    }

    @Override
    protected void execute() throws IOException {
        try {
            while (!isInterrupted()) {

                reader.read(this.packetBuffer);

                // 0x47 is the TS sync byte. Loops until the buffer starts on a packet boundary.
                while (this.packetBuffer[0] != 0x47)
                    resync();

                if (paused) // paused, don't do the hard work
                    continue;

                // 13-bit PID: the low 5 bits of byte 1 followed by byte 2, range 0 to 8191. For
                // example, 0x41 0x00 gives 0x100.
                int PID = ((packetBuffer[1] & 0x1F) << 8) | (packetBuffer[2] & 0xff);

                // The lookup and the write happen under the lock, so a sink cannot be unregistered
                // mid-write. packetBuffer is overwritten by the next read, so sinks must copy
                // anything they keep.
                synchronized (processorPool) {
                    PacketSink packetSink = processorPool.get(PID);
                    if (packetSink != null)
                        packetSink.write(packetBuffer);
                }
            }
        } catch (SocketException ex) {
            // A SocketException is rethrown only if the task was not interrupted. Stopping closes
            // the reader, which makes the blocked read fail.
            if (!isInterrupted())
                throw ex;
        } finally {
            // Runs on every exit, including errors, and leaves no sinks registered.
            IoUtils.close(reader);
            clearProcessors();
        }
    }

    public void setPaused(boolean paused) {
        // The reader is reset before routing resumes, never while still paused.
        if (!paused)
            reader.reset();
        this.paused = paused;
    }

    /**
     * Reads one more packet and looks for an offset holding 0x47 in both buffers, that is, two
     * sync bytes 188 bytes apart. Skipping that many bytes aligns the stream. For example, an
     * offset of 5 means skipping 5 bytes and then reading aligned.
     */
    private void resync() throws IOException {
        Log.warn(TAG, "Packet sync lost.");
        this.reader.read(resyncBuffer);

        // first read the resync buffer, find where two sync markers are
        // get the marker from the exisiting window
        int last;
        for (last = 0; last < packetBuffer.length; last++) {
            if (resyncBuffer[last] == 0x47 && packetBuffer[last] == 0x47)
                break;
        }

        // No common offset, so the newer packet becomes current and the caller checks its first
        // byte again.
        if (last == packetBuffer.length) {
            // no common sync position, continue with the newer packet
            ByteUtils.copy(resyncBuffer, 0, packetBuffer, 0, packetBuffer.length);
        } else {
            // there is a sync, let's skip up to it
            while (last > 0) {
                // skip may return fewer bytes than requested, so it repeats. -1 means the stream
                // ended.
                long r = this.reader.skip(last);
                if (r == -1)
                    throw new SocketException("Read -1 bytes from device stream");
                last -= r;
            }
            reader.read(packetBuffer); // re-read, back to fast read path.
        }
    }

    @Override
    protected void onStop() {
        IoUtils.close(reader);
    }

    public void clearProcessors() {
        synchronized (processorPool) {
            processorPool.clear();
            pidOwners.clear();
        }
    }

    /**
     * Each sink's previous PID set is replaced by its new list. A PID already owned by another
     * sink moves to the new one. The snapshot returned by getPids is refreshed afterwards.
     */
    public void applyPidMap(PidMap pidMap) {
        final ArrayList<List<Integer>> procPids = pidMap.pidLists;
        final ArrayList<PacketSink> processors = pidMap.processors;

        if (procPids.size() != processors.size())
            throw new RuntimeException();

        for (int i = 0; i < procPids.size(); i++) {
            List<Integer> pidList = procPids.get(i);
            registerProcessor(processors.get(i), pidList);
        }

        refreshPidList();
    }

    /**
     * pidList must be non-empty, and duplicate PIDs in it collapse into one.
     */
    private void registerProcessor(PacketSink processor, List<Integer> pidList) {
        synchronized (processorPool) {
            for (Integer pid : pidList) {
                PacketSink old = processorPool.get(pid);
                processorPool.remove(pid);
                if (old != null) {
                    // the pid is taken over, drop it from its previous owner
                    Set<Integer> integers = pidOwners.get(old);
                    // Keeps each owner's set matching the PIDs it still holds, which
                    // unregisterProcessor relies on.
                    integers.remove(pid);
                }
            }

            Set<Integer> pids = new HashSet<>(pidList);
            if (pids.size() == 0)
                throw new IllegalArgumentException("Expected non-zero number of procPids");
            Set<Integer> previous = pidOwners.get(processor);

            // remove all the old stuff before adding the new ones
            if (previous != null) {
                for (int pid : previous)
                    processorPool.remove(pid);
            }

            for (int pid : pids)
                processorPool.put(pid, processor);

            pidOwners.put(processor, pids);
            processor.flush();
        }
    }

    public void removeProcessors(List<PacketSink> processors) {
        for (PacketSink processor : processors)
            unregisterProcessor(processor);
        refreshPidList();
    }

    /**
     * Every PID recorded for the sink must still map to it, or IllegalStateException is thrown.
     */
    private void unregisterProcessor(PacketSink processor) {
        synchronized (processorPool) {
            Set<Integer> pids = pidOwners.get(processor);
            if (pids != null) {
                for (int pid : pids) {
                    PacketSink oldProc = processorPool.get(pid);
                    processorPool.remove(pid);
                    if (!processor.equals(oldProc)) {
                        throw new IllegalStateException("Unexpected processor");
                    }
                }
            }
            pidOwners.remove(processor);
        }
    }

    public int getProcessorCount() {
        synchronized (processorPool) {
            return processorPool.size();
        }
    }

    public long getBytesRead() {
        return reader.getBytesRead();
    }

    /**
     * Lock order is currentPids, then processorPool. Any code taking both must follow it. getPids
     * needs only currentPids.
     */
    private void refreshPidList() {
        synchronized (currentPids) {
            synchronized (processorPool) {
                currentPids.clear();
                for (IntCursor cursor : processorPool.keys())
                    currentPids.add(cursor.value);
            }
        }
    }

    /**
     * Returns a copy as of the last applyPidMap or removeProcessors call. clearProcessors does not
     * refresh it.
     */
    public List<Integer> getPids() {
        synchronized (currentPids) {
            return new ArrayList<>(currentPids);
        }
    }
}
