package fi.sylevik.netlab.net;

import java.net.Inet4Address;

/**
 * For event callbacks from {@link SubnetScanner}.
 */
public interface SubnetScannerListener {
    
    /**
     * Callback for reachable addresses found by a scanner thread.
     * 
     * @param address the reachable address found
     */
    void reachableAddress (final SubnetScanner scanner, final Inet4Address address);
    
    /**
     * Callback for when all scanner threads are ready.
     */
    void doneScanning (SubnetScanner scanner);
    
}
