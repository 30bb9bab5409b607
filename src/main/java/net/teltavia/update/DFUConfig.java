/*
 * Holds where a DFU client reaches its REST server: protocol, host, port and API version, set only
 * by the constructor and read back through getters, with no check on any value.
 */
package net.teltavia.update;

/**
 * Where the DFU REST server is reached.
 */
public class DFUConfig {

    private String protocol;
    private String host;
    private int port;
    private int apiVersion;

    public DFUConfig(String protocol, String host, int port, int apiVersion) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.apiVersion = apiVersion;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getApiVersion() {
        return apiVersion;
    }
}
