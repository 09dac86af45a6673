/*
 * Watches the PAT on PID 0 and the SDT on PID 17, storing the latest non-empty table of each per
 * transport stream id. When both tables exist for the same transport stream, both parsers are
 * released and the SDT services are matched to PAT programs, where program number equals service
 * id. The result, services keyed by PMT PID, goes to the listener. A failure to apply the filters
 * is reported as null instead.
 */
package info.welbedor.aerialtv.dvbservice;

import android.util.SparseArray;
import android.util.SparseIntArray;

import info.welbedor.aerialtv.channel.Service;
import info.welbedor.aerialtv.stream.PidMap;
import info.welbedor.aerialtv.transport.PatParser;
import info.welbedor.aerialtv.transport.PatParser.Program;
import info.welbedor.aerialtv.transport.SdtParser;
import info.welbedor.aerialtv.transport.TableParser;
import info.welbedor.common.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Utility class for resolving SDT info using a PAT data.
 */
class PatSdtMonitor {
    private static final String TAG = PatSdtMonitor.class.getSimpleName();

    private final DvbMode.ModeApi tuner;
    private final Watchdog watchdog;
    private final ServiceListener listener;

    private final PatParser patParser;
    private final SdtParser sdtParser;

    /**
     * Latest non-empty PAT programs and SDT services, each stored as a copy and keyed by transport
     * stream id.
     */
    private final SparseArray<List<Program>> patEntries = new SparseArray<>();
    private final SparseArray<List<Service>> sdtServices = new SparseArray<>();

    interface ServiceListener {
        void onServicesResolved(SparseArray<Service> services);
    }

    PatSdtMonitor(DvbMode.ModeApi tuner, Watchdog watchdog, final ServiceListener listener) {
        this.watchdog = watchdog;
        this.listener = listener;
        this.tuner = tuner;

        patParser = new PatParser(patListener);
        sdtParser = new SdtParser(sdtListener);

        PidMap sectionFilters = PidMap.of(Collections.singletonList(0), patParser).with(Collections.singletonList(17), sdtParser);
        tuner.applyPidMap(sectionFilters, new DvbMode.CompletionCallback() {
            @Override
            public void onError(IOException cause) {
                // A failure to apply the PAT/SDT filters is reported to the listener as null.
                listener.onServicesResolved(null);
            }

            @Override
            public void onComplete() {
                // do nothing
            }
        });
    }

    private void resolveServices(int transportStreamId) {
        List<Service> services = sdtServices.get(transportStreamId);
        List<Program> patEntries = this.patEntries.get(transportStreamId);
        // Both tables must share the transport stream id; whichever of them arrives second
        // triggers the match.
        if (services != null && patEntries != null) {
            // We can match services to pids
            tuner.releaseStreams(sdtParser, patParser);
            mapServicesToPmt(patEntries, services);
        }
    }

    private TableParser.TableCallback<Program> patListener = new TableParser.TableCallback<Program>() {
        @Override
        public void onTable(ArrayList<Program> programs, int transportStreamId) {
            // Logged only when the table differs from the stored one, so repeated identical tables
            // are not logged.
            if (!programs.equals(patEntries.get(transportStreamId))) {
                Log.debug(TAG, "Found PAT with " + programs.size() + " entries for serviceId 0x" + Integer.toHexString(transportStreamId));
            }

            // Empty tables are ignored: they neither signal the watchdog nor replace a stored
            // table.
            if (!programs.isEmpty()) {
                watchdog.check();
                patEntries.put(transportStreamId, new ArrayList<>(programs));
                resolveServices(transportStreamId);
            }
        }
    };

    private TableParser.TableCallback<Service> sdtListener = new TableParser.TableCallback<Service>() {
        @Override
        public void onTable(ArrayList<Service> services, int transportStreamId) {
            if (!services.equals(sdtServices.get(transportStreamId))) {
                Log.debug(TAG, "Found SDT with " + services.size() + " entries for serviceId 0x" + Integer.toHexString(transportStreamId));
            }

            if (!services.isEmpty()) {
                watchdog.check();
                sdtServices.put(transportStreamId, new ArrayList<>(services));
                resolveServices(transportStreamId);
            }
        }
    };

    private void mapServicesToPmt(List<Program> programList, List<Service> services) {
        SparseArray<Service> map = new SparseArray<>(programList.size());

        SparseIntArray lookup = new SparseIntArray(programList.size());
        for (Program p : programList) {
            // Maps program number to PMT PID; for example, program 0x1001 carried on PID 0x100.
            lookup.put(p.programNumber, p.pid);
        }

        for (Service service : services) {
            // SparseIntArray returns 0 for a missing key, and PID 0 is the PAT itself, so 0 means
            // the service has no PMT; it is logged and dropped.
            final int pid = lookup.get(service.getServiceId());
            if (pid != 0) {
                map.put(pid, service);
            } else {
                Log.warn(TAG, "No PMT pid for service id 0x" + Integer.toHexString(service.getServiceId()));
            }
        }

        // Services keyed by PMT PID; the array is empty if no service matched a program.
        listener.onServicesResolved(map);
    }

    void release() {
        // The packet counts show how much each parser processed before release.
        Log.debug(TAG, "Releasing. Counters: Pat proc " + patParser.getPacketCount() + " ps; sdt proc " + sdtParser.getPacketCount() + " ps");
        tuner.releaseStreams(sdtParser, patParser);
        patEntries.clear();
        sdtServices.clear();
    }
}
