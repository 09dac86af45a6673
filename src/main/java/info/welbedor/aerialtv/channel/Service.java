/*
 * Holds one service's identifiers, names, running status and type as final fields, with value
 * equality, a readable toString and JSON persistence. write and read are a pair: write emits a
 * JSON object that read turns back into an equal Service when status is set and serviceId is not
 * -1. read matches fields by key, so their order doesn't matter, but both sides must keep the same
 * key names, including authorityDesc for the authority descriptor. The type enum carries TV, radio
 * and HD flags, and callers ask for the first two through isTv and isRadio.
 */
package info.welbedor.aerialtv.channel;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;
import java.io.Serializable;

/**
 * A service within a transport stream, with its names, status and type. Equality and hash cover
 * every field.
 */
public class Service implements Serializable {
    /**
     * Stored by constant name, so renaming a constant breaks reading saved channels.
     */
    public enum ServiceStatus {
        UNDEFINED,
        NOT_RUNNING,
        STARTS_IN_FEW_SECONDS,
        PAUSING,
        RUNNING,
        OFF_AIR
    }
    /**
     * Each type is flagged as TV, radio or neither, and HD marks higher-definition TV types.
     */
    public enum ServiceType {
        /**
         * Java serialization also stores enum constants by name, so reordering them is harmless
         * but renaming one is not.
         */
        UNKNOWN(false, false, false),
        TV(true, false, false),
        TELETEXT(false, false, false),
        DATA_BROADCAST_SERVICE(false, false, false),
        MHP(false, false, false),
        AVC_RADIO(false, true, false),
        RADIO(false, true, false),
        FM_RADIO(false, true, false),
        HDTV(true, false, true),
        H264_TV(true, false, false),
        H264_HDTV(true, false, true),
        H264_3DTV(true, false, true),
        HEVC_TV(true, false, false);


        private final boolean tv;
        private final boolean radio;
        private final boolean hd;

        ServiceType(boolean tv, boolean radio, boolean hd) {
            this.tv = tv;
            this.radio = radio;
            this.hd = hd;

            // The checks keep a type from being both TV and radio, and keep HD limited to TV
            // types. A constant that breaks them fails class initialization.
            if(radio && tv)
                throw new IllegalArgumentException();
            if(hd && !tv)
                throw new IllegalArgumentException();
        }

        /**
         * True for AVC_RADIO, RADIO and FM_RADIO only.
         */
        public boolean isRadio() {
            return radio;
        }

        /**
         * True for the six TV types, the HD ones included; TELETEXT, DATA_BROADCAST_SERVICE, MHP
         * and UNKNOWN are neither TV nor radio.
         */
        public boolean isTv() {
            return tv;
        }
    }
    private final int transportStreamId;
    private final int serviceId;
    private final String providerName;
    private final String serviceName;
    private final String authorityDescriptor;
    /**
     * Expected non-null: hashCode and write use it without a check, and read rejects its absence.
     */
    private final ServiceStatus status;
    /**
     * May be null. hashCode guards it, write omits it and read leaves it null when absent.
     */
    private final ServiceType type;

    /**
     * Arguments are stored as given, without checks.
     */
    public Service(int transportStreamId, int serviceId, String providerName, String serviceName, String authorityDescriptor, ServiceStatus status, ServiceType type) {
        this.transportStreamId = transportStreamId;
        this.serviceId = serviceId;
        this.providerName = providerName;
        this.serviceName = serviceName;
        this.authorityDescriptor = authorityDescriptor;
        this.status = status;
        this.type = type;
    }

    public String getServiceName() {
        return serviceName;
    }

    public ServiceStatus getStatus() {
        return status;
    }

    public ServiceType getType() {
        return type;
    }

    public int getServiceId() {
        return serviceId;
    }

    public int getTransportStreamId() {
        return transportStreamId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Service service = (Service) o;

        if (transportStreamId != service.transportStreamId) return false;
        if (serviceId != service.serviceId) return false;
        // Strings are compared null-safely: two nulls are equal, and a null and a value are not.
        if (providerName != null ? !providerName.equals(service.providerName) : service.providerName != null)
            return false;
        if (serviceName != null ? !serviceName.equals(service.serviceName) : service.serviceName != null)
            return false;
        if (authorityDescriptor != null ? !authorityDescriptor.equals(service.authorityDescriptor) : service.authorityDescriptor != null)
            return false;
        // Enum fields compare by identity, which is enough for enum constants.
        if (status != service.status) return false;
        return type == service.type;
    }

    @Override
    public int hashCode() {
        // The usual fold with 31 over the same fields that equals compares, so equal services hash
        // alike; null strings and a null type count as 0.
        int result = transportStreamId;
        result = 31 * result + serviceId;
        result = 31 * result + (providerName != null ? providerName.hashCode() : 0);
        result = 31 * result + (serviceName != null ? serviceName.hashCode() : 0);
        result = 31 * result + (authorityDescriptor != null ? authorityDescriptor.hashCode() : 0);
        result = 31 * result + status.hashCode();
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Ids print in hex, so a transportStreamId of 4100 shows as 0x1004.
        return "Service{" +
                "transportStreamId=0x" + Integer.toHexString(transportStreamId) +
                ", serviceId=0x" + Integer.toHexString(serviceId) +
                ", providerName='" + providerName + '\'' +
                ", serviceName='" + serviceName + '\'' +
                ", authorityDescriptor='" + authorityDescriptor + '\'' +
                ", status=" + status +
                ", type=" + type +
                '}';
    }

    /**
     * Null strings and a null type are omitted. transportStreamId, serviceId and status are always
     * written.
     */
    void write(JsonWriter writer) throws IOException {
        writer.beginObject();
        // Ids are written as JSON numbers and read back with nextInt.
        writer.name("transportStreamId").value(transportStreamId);
        writer.name("serviceId").value(serviceId);
        if (providerName != null) {
            writer.name("providerName").value(providerName);
        }
        if (serviceName != null) {
            writer.name("serviceName").value(serviceName);
        }
        if (authorityDescriptor != null) {
            // The authority descriptor is stored under the shorter key authorityDesc, which read
            // expects.
            writer.name("authorityDesc").value(authorityDescriptor);
        }
        // Enum toString is the constant name here, so valueOf in read can turn it back.
        writer.name("status").value(status.toString());
        if (type != null) {
            writer.name("type").value(type.toString());
        }
        writer.endObject();
    }

    /**
     * serviceId and status are required, and IOException is thrown without them. transportStreamId
     * defaults to -1 and type to null. An unknown enum name throws IllegalArgumentException from
     * valueOf.
     */
    static Service read(JsonReader reader) throws IOException {
        reader.beginObject();
        // -1 marks an id that hasn't been read; only the serviceId one is checked below.
        int transportStreamId = -1;
        int serviceId = -1;
        String providerName = null;
        String serviceName = null;
        String authorityDesc = null;
        ServiceStatus status = null;
        ServiceType type = null;
        // Keys are matched by name, so fields may come in any order.
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "transportStreamId":
                    // nextInt throws if the value is not an integer, which ends the read.
                    transportStreamId = reader.nextInt();
                    break;
                case "serviceId":
                    serviceId = reader.nextInt();
                    break;
                case "providerName":
                    providerName = reader.nextString();
                    break;
                case "serviceName":
                    serviceName = reader.nextString();
                    break;
                case "authorityDesc":
                    authorityDesc = reader.nextString();
                    break;
                case "status":
                    status = ServiceStatus.valueOf(reader.nextString());
                    break;
                case "type":
                    type = ServiceType.valueOf(reader.nextString());
                    break;
                default:
                    // Unknown keys are skipped together with their whole value, so extra fields in
                    // saved data don't stop the read.
                    reader.skipValue();
            }
        }
        // endObject consumes the closing brace, leaving the caller's reader after this object, for
        // example at the next array element.
        reader.endObject();
        // -1 is the absence sentinel, so a stored serviceId of -1 is rejected too.
        if (serviceId == -1 || status == null)
            throw new IOException();
        // Missing strings stay null in the new Service.
        return new Service(transportStreamId, serviceId, providerName, serviceName, authorityDesc, status, type);
    }
}
