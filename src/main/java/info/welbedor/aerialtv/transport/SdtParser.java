/*
 * Decodes Service Description Table sections (table id 0x42) into Service records for the
 * TableParser base. For each service entry it reads the service id, the running status and the
 * descriptor loop length, then walks the descriptors with a SectionReader. Descriptor 0x48 gives
 * the service type and the provider and service names, and descriptor 0x73 gives the name stored
 * as caName, both through DvbTextDecoder. Each entry becomes one Service, added through addItem
 * with the transport stream id passed in. The reader and decoder fields are reused across calls.
 */
package info.welbedor.aerialtv.transport;

import info.welbedor.aerialtv.channel.Service;
import info.welbedor.aerialtv.tools.BitReader;

/**
 * Parses Service Description Table sections and outputs the service information.
 */
public class SdtParser extends TableParser<Service> {
    private final SectionReader sectionReader = new SectionReader();
    private final DvbTextDecoder textDecoder = new DvbTextDecoder();

    public SdtParser(TableCallback<Service> callback) {
        super(true, "sdt_proc", callback);
    }

    @Override
    boolean accepts(int tableId) {
        return tableId == 0x42;
    }

    @Override
    void parseTable(BitReader sdtTable, int length, int tableId, int sectionNumber, int transportStreamId) {
        // Positions are compared in bits. The last 32 bits of the section are the CRC, so entries
        // are read only up to that point.
        int endOfSection = length - 32; // 32 bits for CRC.
        // These 24 bits follow the header and precede the first entry; in the SDT layout they are
        // the original network id and a reserved byte.
        sdtTable.skipBits(24);
        while (sdtTable.getBitPosition() < endOfSection) {
            // serviceID = SDT serial number
            int serviceId = sdtTable.readBits(16);
            // skip EIT shit
            sdtTable.skipBits(8);

            // The 3-bit running status is mapped by toRunningStatus; for example, 4 gives RUNNING,
            // while 0, 6 and 7 fall to UNDEFINED.
            Service.ServiceStatus ss = toRunningStatus(sdtTable.readBits(3));
            // skip CA encryption marker
            sdtTable.skipBits(1);

            // there is more info coming, try to read it
            sectionReader.reset(sdtTable, sdtTable.readBits(12));
            // The 12 bits just read give the descriptor loop length, which bounds the
            // SectionReader to this entry's descriptors.
            SectionReader.Section section;
            // These are reset for each entry, so values from one service never carry into the
            // next; any descriptor that is absent leaves its value null.
            String providerName = null;
            String serviceName = null;
            String caName = null;
            Service.ServiceType st = null;
            while((section = sectionReader.readSection()) != null) {
                BitReader reader = section.getBits();
                switch(section.getTableId()) {
                    // service descriptor
                    case 0x48:
                        // Service descriptor: one byte of service type, then the provider name and
                        // the service name, each preceded by a length byte that decode is given.
                        st = toServiceType(reader.read8Bits());
                        providerName = textDecoder.decode(reader, reader.read8Bits());
                        serviceName = textDecoder.decode(reader, reader.read8Bits());
                        break;
                    case 0x73:
                        // The whole descriptor body is decoded as text.
                        caName = textDecoder.decode(reader, section.getLength());
                        break;
                }
            }

            // Unknown descriptor ids are ignored, and a Service is added even when no descriptor
            // was found.
            addItem(new Service(transportStreamId, serviceId, providerName, serviceName, caName, ss, st));
        }
    }

    private static Service.ServiceStatus toRunningStatus(int value) {
        Service.ServiceStatus ss;
        switch (value) {
            case 1:
                ss = Service.ServiceStatus.NOT_RUNNING;
                break;
            case 2:
                ss = Service.ServiceStatus.STARTS_IN_FEW_SECONDS;
                break;
            case 3:
                ss = Service.ServiceStatus.PAUSING;
                break;
            case 4:
                ss = Service.ServiceStatus.RUNNING;
                break;
            case 5:
                ss = Service.ServiceStatus.OFF_AIR;
                break;
            default:
                ss = Service.ServiceStatus.UNDEFINED;
        }
        return ss;
    }

    /**
     * Type codes not listed, for example 0x04, map to UNKNOWN.
     */
    private static Service.ServiceType toServiceType(int st) {
        Service.ServiceType rtn;
        switch (st) {
            case 0x01:
                rtn = Service.ServiceType.TV;
                break;
            case 0x02:
                rtn = Service.ServiceType.RADIO;
                break;
            case 0x03:
                rtn = Service.ServiceType.TELETEXT;
                break;
            case 0x07:
                rtn = Service.ServiceType.FM_RADIO;
                break;
            case 0x0a:
                rtn = Service.ServiceType.AVC_RADIO;
                break;
            case 0x0c:
                rtn = Service.ServiceType.DATA_BROADCAST_SERVICE;
                break;
            case 0x10:
                rtn = Service.ServiceType.MHP;
                break;
            case 0x11:
                rtn = Service.ServiceType.HDTV;
                break;
            case 0x16:
                rtn = Service.ServiceType.H264_TV;
                break;
            case 0x19:
                rtn = Service.ServiceType.H264_HDTV;
                break;
            case 0x1c:
                rtn = Service.ServiceType.H264_3DTV;
                break;
            case 0x1f:
                rtn = Service.ServiceType.HEVC_TV;
                break;
            default:
                rtn = Service.ServiceType.UNKNOWN;
        }
        return rtn;
    }
}
