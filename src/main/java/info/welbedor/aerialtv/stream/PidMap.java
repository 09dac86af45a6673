/*
 * Pairs PID lists with packet sinks in two parallel lists that with() keeps in step by index,
 * returning the same map so calls chain after of(); TsReader.applyPidMap reads them by index.
 */
package info.welbedor.aerialtv.stream;

import info.welbedor.aerialtv.transport.PacketSink;

import java.util.ArrayList;
import java.util.List;

public class PidMap {
    final ArrayList<List<Integer>> pidLists = new ArrayList<List<Integer>>();
    final ArrayList<PacketSink> processors = new ArrayList<PacketSink>();

    public static PidMap of(List<Integer> pids, PacketSink processor) {
        return new PidMap().with(pids, processor);
    }

    public PidMap with(List<Integer> pids, PacketSink processor) {
        pidLists.add(pids);
        processors.add(processor);
        return this;
    }
}
