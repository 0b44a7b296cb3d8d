package se.pelrabex.mt.proxy;

/**
 * Makes network connections use the operating system's proxy settings.
 */
public final class ProxySetup {

    private ProxySetup() {
    }

    public static void initialize() {
        System.setProperty("java.net.useSystemProxies", "true");
    }
}
