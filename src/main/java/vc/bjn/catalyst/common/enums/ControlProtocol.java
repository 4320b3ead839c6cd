package vc.bjn.catalyst.common.enums;

/**
 * How the Listener Service controls an endpoint; each one has its Dispatcher.
 */
public enum ControlProtocol {
    LIFESIZE_HTTP_ICON(80),
    LIFESIZE_SSH(22),
    POLYCOM_HTTP_HDX(80),
    POLYCOM_HTTP_REALPRESENCE(80),
    TANDBERG_HTTP(80);

    private final int defaultControlPort;

    ControlProtocol(int defaultControlPort) {
        this.defaultControlPort = defaultControlPort;
    }

    /**
     * @return the port to control the endpoint on when the endpoint names none
     */
    public int getDefaultControlPort() {
        return defaultControlPort;
    }
}
