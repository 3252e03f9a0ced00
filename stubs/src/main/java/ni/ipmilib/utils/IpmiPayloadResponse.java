// Replaces DCM's IPMI answer holder: the additional data of an answer.
package ni.ipmilib.utils;

/**
 * The additional data of an IPMI answer; NM answers start with Intel's IANA number.
 */
public class IpmiPayloadResponse {

    private final byte[] addData;

    public IpmiPayloadResponse(byte[] addData) {
        this.addData = addData;
    }

    public byte[] getAddData() {
        return addData;
    }

    public int getAddDataLength() {
        return addData.length;
    }

    @Override
    public String toString() {
        StringBuilder hex = new StringBuilder("IpmiPayloadResponse[");
        for (byte b : addData) {
            hex.append(String.format(" %02X", b));
        }
        return hex.append(" ]").toString();
    }
}
