// Replaces DCM's Node Manager request constants.
package ni.nmlib;

/**
 * Policy trigger types of Node Manager requests.
 */
public class Nm15IpmiPayloadRequest {
    public static final byte noPolicyTrigger = 0;
    public static final byte inletThermalTrigger = 1;
}
