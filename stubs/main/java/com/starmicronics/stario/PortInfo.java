// Stands in for com.starmicronics.stario.PortInfo of the Star Micronics StarIO SDK (not served
// from Maven Central): only the members the app calls.
package com.starmicronics.stario;

/** A Star printer port found by a search: its port name, address and model. */
public class PortInfo {
    private final String portName;
    private final String macAddress;
    private final String modelName;

    public PortInfo(String portName, String macAddress, String modelName) {
        this.portName = portName;
        this.macAddress = macAddress;
        this.modelName = modelName;
    }

    public String getPortName() {
        return portName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getModelName() {
        return modelName;
    }
}
