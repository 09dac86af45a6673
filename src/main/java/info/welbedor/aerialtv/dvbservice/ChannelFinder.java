/*
 * Discovers the playable channels on the tuned mux. It drives PatSdtMonitor for PAT and SDT data,
 * then filters the PMT of each TV or radio service it resolves, while a NIT filter fills the
 * shared NetworkInfo with logical channel numbers. Each PMT or NIT arrival calls publishChannels,
 * which waits until every requested PMT has answered and network data is available, then builds
 * Channel objects, keeps running ones with audio or video, and hands the list to the listener.
 * forcePublish skips those waits, and stop releases all filters.
 */
package info.welbedor.aerialtv.dvbservice;

import android.util.SparseArray;

import info.welbedor.aerialtv.channel.AspectRatio;
import info.welbedor.aerialtv.channel.Channel;
import info.welbedor.aerialtv.channel.Mux;
import info.welbedor.aerialtv.channel.NetworkInfo;
import info.welbedor.aerialtv.channel.Pid;
import info.welbedor.aerialtv.channel.Service;
import info.welbedor.aerialtv.stream.PidMap;
import info.welbedor.aerialtv.transport.NitParser;
import info.welbedor.aerialtv.transport.PmtParser;
import info.welbedor.aerialtv.transport.TableParser;
import info.welbedor.common.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class is responsible for finding channels on the currently tuned mux.
 */
class ChannelFinder {
    private static final String TAG = ChannelFinder.class.getSimpleName();
    private final DvbMode.ModeApi tuner;
    private final ChannelListener listener;
    private final Watchdog watchdog;
    /**
     * PMT parsers keyed by PMT PID; its size is the number of PMT tables publishChannels waits
     * for.
     */
    private final SparseArray<PmtParser> sectionFilters = new SparseArray<>();
    /**
     * PIDs from each received PMT, keyed by service; a repeated PMT for the same service
     * overwrites its entry.
     */
    private final Map<Service, ArrayList<Pid>> serviceEntries = new HashMap<>();
    /**
     * Baseline time and byte count, taken at construction, from which describeProgress measures.
     */
    private final long startTime;
    private final long startBytesRead;
    private final PatSdtMonitor patSdt;
    private final NetworkInfo networkInfo;
    private final NitParser nitFilter;
    private final Mux mux;
    /**
     * Set once a list is published, so later PMT or NIT tables, or forcePublish, do not publish
     * again.
     */
    private boolean finished = false;
    /**
     * servicesFound turns true when a PMT arrives; nitReceived turns true when a NIT arrives,
     * which lets services missing from NetworkInfo be published anyway.
     */
    private boolean servicesFound = false, nitReceived = false;

    interface ChannelListener {
        /**
         * Called with the channels found, or with null in case of an error.
         */
        void onChannelsReady(ArrayList<Channel> channelList);
    }

    ChannelFinder(final Mux mux, DvbMode.ModeApi controller, Watchdog watchdog, NetworkInfo networkInfo, ChannelListener listener) {
        this.mux = mux;
        this.tuner = controller;
        this.listener = listener;
        this.watchdog = watchdog;
        this.networkInfo = networkInfo;

        startTime = System.currentTimeMillis();
        startBytesRead = controller.getBytesRead();

        // The monitor starts its PAT and SDT filters at once and calls serviceListener when both
        // tables for one transport stream are in.
        patSdt = new PatSdtMonitor(controller, watchdog, serviceListener);

        nitFilter = new NitParser(nitListener);
        // PID 16 carries the DVB NIT; with NO_OP_CALLBACK a failure to apply this map is not
        // reported to the listener.
        PidMap map = PidMap.of(Collections.singletonList(16), nitFilter);
        controller.applyPidMap(map, DvbMode.NO_OP_CALLBACK);
    }

    /**
     * Publishes whatever PMTs have arrived, without waiting for the rest or for network data; does
     * nothing once finished.
     */
    void forcePublish() {
        publishChannels(true);
    }

    private final PatSdtMonitor.ServiceListener serviceListener = new PatSdtMonitor.ServiceListener() {
        @Override
        public void onServicesResolved(SparseArray<Service> services) {
            watchdog.check();

            // Null comes from PatSdtMonitor when applying its PAT/SDT filters failed.
            if (services == null) { // something went wrong
                Log.debug(TAG, "Found services returned nulls. " + describeProgress());
                listener.onChannelsReady(null);
            } else if (services.size() == 0) {
                // No services found
                Log.debug(TAG, "Found no services. " + describeProgress());
                listener.onChannelsReady(new ArrayList<Channel>());
            } else {
                Log.debug(TAG, "Found " + services.size() + " services. " + describeProgress());
                // The array is keyed by PMT PID, which requestPmts uses directly as the filter
                // PID.
                requestPmts(services);
            }
        }
    };

    private void requestPmts(SparseArray<Service> services) {
        // Reset so no list is published until a PMT from this request has arrived.
        servicesFound = false;
        List<Integer> pmtPids = new ArrayList<>(services.size());
        for (int i = 0; i < services.size(); i++) {
            int servicePid = services.keyAt(i);
            Service service = services.valueAt(i);
            Service.ServiceType serviceType = service.getType();
            // Only services typed as TV or radio get a PMT filter; others, and those with no type,
            // are dropped here.
            if (serviceType != null && (serviceType.isRadio() || serviceType.isTv())) {
                pmtPids.add(servicePid);
            }
        }

        PidMap map = new PidMap();
        for (Integer pmtPid : pmtPids) {
            // createPmtFilter also registers the parser in sectionFilters, which sets the count
            // publishChannels compares against.
            map.with(Collections.singletonList(pmtPid), createPmtFilter(pmtPid, services.get(pmtPid)));
        }
        tuner.applyPidMap(map, new DvbMode.CompletionCallback() {
            @Override
            public void onError(IOException cause) {
                // A failure to apply the PMT map is reported to the listener as an error, with
                // null.
                listener.onChannelsReady(null);
            }

            @Override
            public void onComplete() {
                // do nothing
            }
        });
    }

    private PmtParser createPmtFilter(final int pid, final Service service) {
        PmtParser parser = new PmtParser(pid, new TableParser.TableCallback<Pid>() {
            @Override
            public void onTable(ArrayList<Pid> pids, int serviceId) {
                // The service is the one requestPmts matched to this PMT PID, so the PMT's PIDs
                // are recorded under that SDT service.
                serviceEntries.put(service, pids);

                servicesFound = true;
                watchdog.check();
                publishChannels(false);
            }
        });

        sectionFilters.put(pid, parser);

        return parser;
    }

    private void publishChannels(boolean force) {
        // Unless forced, publish only when every PMT filter has produced a table; for example,
        // three filters and three entries pass, while three filters and two entries wait.
        if (!finished && (servicesFound && serviceEntries.size() == sectionFilters.size() || force)) {
            ArrayList<Channel> channels = new ArrayList<>(serviceEntries.size());

            for (Map.Entry<Service, ArrayList<Pid>> entry : serviceEntries.entrySet()) {
                Service service = entry.getKey();
                boolean isInNetworkData = networkInfo.contains(service.getTransportStreamId());

                // Returning without setting finished leaves the search open, so a later NIT
                // arrival calls publishChannels again and retries.
                if (!force && !isInNetworkData && !nitReceived) {
                    return; // We are missing network data
                }

                // The logical channel number is looked up in NetworkInfo by transport stream id
                // and service id.
                int logicalChannelNumber = networkInfo.get(service.getTransportStreamId(), service.getServiceId());
                Channel channel = new Channel(mux, service, entry.getValue(), logicalChannelNumber, AspectRatio.DEFAULT, null, null);

                if (isChannelAllowed(channel)) {
                    channels.add(channel);
                }
            }

            Log.debug(TAG, "Found " + serviceEntries.size() + " total channels and " + channels.size() + " allowed channels. " + describeProgress());
            finished = true;
            listener.onChannelsReady(channels);
        }
    }

    /**
     * This method disables the PAT, SDT, PMT and NIT filters. No more channel search will be done. After this method
     * is called a new instance of this class must be created to find channels on the same mux again.
     */
    void stop() {
        patSdt.release();
        for (int i = 0; i < sectionFilters.size(); i++) {
            tuner.releaseStreams(sectionFilters.valueAt(i));
        }
        tuner.releaseStreams(nitFilter);
        sectionFilters.clear();
        serviceEntries.clear();
    }

    private String describeProgress() {
        // For example, 2500 ms elapsed gives 2.50 s; Locale.UK keeps the decimal separator a dot
        // whatever the device locale.
        final double s = (System.currentTimeMillis()-startTime)/1000.0;
        final long bytesSinceStart = tuner.getBytesRead() - startBytesRead;
        return String.format(Locale.UK,"Elapsed: %.2f s, Received: %d bytes", s, bytesSinceStart);
    }

    private TableParser.TableCallback<NetworkInfo> nitListener = new TableParser.TableCallback<NetworkInfo>() {
        @Override
        public void onTable(ArrayList<NetworkInfo> items, int serviceId) {
            // The id passed to onTable for a NIT is logged as the network id.
            Log.debug(TAG, "Found NIT with " + items.size() + " entries for networkId 0x" + Integer.toHexString(serviceId));

            nitReceived = true;
            for (NetworkInfo info : items) {
                // Merged into the same NetworkInfo that publishChannels reads, so logical channel
                // numbers are available when it retries below.
                networkInfo.merge(info);
            }

            publishChannels(false);
        }
    };

    private static boolean isChannelAllowed(Channel channel) {
        // A channel is kept only if its service is running and at least one of its PIDs is audio
        // or video.
        return channel.service.getStatus() == Service.ServiceStatus.RUNNING &&
                hasAudioOrVideo(channel);
    }

    private static boolean hasAudioOrVideo(Channel channel) {
        for(Pid pid : channel.pids) {
            if (pid.type.isAudio() || pid.type.isVideo()) return true;
        }
        return false;
    }
}
