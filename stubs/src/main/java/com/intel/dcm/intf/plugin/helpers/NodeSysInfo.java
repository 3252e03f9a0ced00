// Replaces DCM's system information of a node.
package com.intel.dcm.intf.plugin.helpers;

/**
 * System information of a node.
 */
public class NodeSysInfo {
    public String nodeFirmwareVer;
    public String nodeDesc;
    public String deviceModel;
    public String deviceType;
    public String nodeMacAddress;
    public String nodePlatformId;
    public String assetTag;
    public String userDefinedTag;
    public String systemGuid;
    public String mngConsoleURL;
    public boolean hasTMMLicense;
}
