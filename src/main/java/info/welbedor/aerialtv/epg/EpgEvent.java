/*
 * Immutable value for one EPG event: its service identifiers, event id, start as epoch seconds,
 * duration, status, scrambling flag and texts. The end time and the Calendar views are computed on
 * each call and are not stored. equals and hashCode cover every field except addedOn, so the same
 * event received at two different times compares equal. EventStore writes these fields as table
 * columns and fromCursor rebuilds the object from a row.
 */
package info.welbedor.aerialtv.epg;

import info.welbedor.aerialtv.channel.Service;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class EpgEvent {
    private final int serviceId, transportStreamId, originalNetworkId;
    private final int eventId;
    private final long startTimeEpochSeconds;
    private final int durationSeconds;
    private final Service.ServiceStatus runningStatus;
    private final boolean scrambled;
    private final String langCode;
    private final String eventName;
    private final String shortDescription;
    /**
     * Supplied by the caller; EventStore.queryEvents uses the largest value to choose the newest
     * stored copy of an event.
     */
    private final long addedOn;

    public EpgEvent(int serviceId, int transportStreamId, int originalNetworkId, int eventId,
                    long startTimeEpochSeconds, int durationSeconds,
                    Service.ServiceStatus runningStatus, boolean scrambled, String langCode,
                    String eventName, String shortDescription, long addedOn) {
        this.serviceId = serviceId;
        this.transportStreamId = transportStreamId;
        this.originalNetworkId = originalNetworkId;
        this.eventId = eventId;
        this.startTimeEpochSeconds = startTimeEpochSeconds;
        this.durationSeconds = durationSeconds;
        this.runningStatus = runningStatus;
        this.scrambled = scrambled;
        this.langCode = langCode;
        this.eventName = eventName;
        this.shortDescription = shortDescription;
        this.addedOn = addedOn;
    }

    public int getServiceId() {
        return serviceId;
    }

    public int getTransportStreamId() {
        return transportStreamId;
    }

    public int getOriginalNetworkId() {
        return originalNetworkId;
    }

    public int getEventId() {
        return eventId;
    }

    public long getStartTimeEpochSeconds() {
        return startTimeEpochSeconds;
    }

    /**
     * Example: start 1000 plus duration 600 gives an end of 1600 seconds.
     */
    public long getEndTimeEpochSeconds() {
        return startTimeEpochSeconds + durationSeconds;
    }

    /**
     * Returns a new Calendar on each call, so callers can change it without affecting this event.
     */
    public Calendar getStartTime() {
        return toCalendar(startTimeEpochSeconds);
    }

    public Calendar getEndTime() {
        return toCalendar(getEndTimeEpochSeconds());
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public Service.ServiceStatus getRunningStatus() {
        return runningStatus;
    }

    public boolean isScrambled() {
        return scrambled;
    }

    public String getLangCode() {
        return langCode;
    }

    public String getEventName() {
        return eventName;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public long getAddedOn() {
        return addedOn;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        EpgEvent event = (EpgEvent) obj;

        // The three strings are dereferenced directly, so langCode, eventName and shortDescription
        // must be non-null for equals to return rather than throw.
        return serviceId == event.serviceId
                && transportStreamId == event.transportStreamId
                && originalNetworkId == event.originalNetworkId
                && eventId == event.eventId
                && startTimeEpochSeconds == event.startTimeEpochSeconds
                && durationSeconds == event.durationSeconds
                && scrambled == event.scrambled
                && runningStatus == event.runningStatus
                && langCode.equals(event.langCode)
                && eventName.equals(event.eventName)
                && shortDescription.equals(event.shortDescription);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals and leaves out addedOn, keeping equal events' hashes
        // equal.
        int result = serviceId;
        result = 31 * result + transportStreamId;
        result = 31 * result + originalNetworkId;
        result = 31 * result + eventId;
        // Folds the long into an int by XOR-ing its high and low 32 bits; for any start below 2^32
        // this is just the low word.
        result = 31 * result + (int) (startTimeEpochSeconds ^ (startTimeEpochSeconds >>> 32));
        result = 31 * result + durationSeconds;
        result = 31 * result + runningStatus.hashCode();
        result = 31 * result + (scrambled ? 1 : 0);
        result = 31 * result + langCode.hashCode();
        result = 31 * result + eventName.hashCode();
        result = 31 * result + shortDescription.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Event{" +
                "serviceId=" + serviceId +
                ", transportStreamId=" + transportStreamId +
                ", originalNetworkId=" + originalNetworkId +
                ", eventId=" + eventId +
                ", startTimeEpochS=" + startTimeEpochSeconds +
                ", durationSeconds=" + durationSeconds +
                ", runningStatus=" + runningStatus +
                ", scrambled=" + scrambled +
                ", langCode='" + langCode + '\'' +
                ", eventName='" + eventName + '\'' +
                ", shortDescription='" + shortDescription + '\'' +
                '}';
    }

    /**
     * Converts seconds to milliseconds and uses the default time zone and locale of
     * Calendar.getInstance().
     */
    private static Calendar toCalendar(long epochSeconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(TimeUnit.SECONDS.toMillis(epochSeconds));
        return calendar;
    }
}
