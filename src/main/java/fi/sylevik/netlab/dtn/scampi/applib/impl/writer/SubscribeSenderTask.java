/*
 * Writes one subscribe message: a self-inclusive int length, int type 100, then the UTF-8 service
 * name with no length prefix of its own, so service "news" gives a length of 8 + 4 = 12.
 */
package fi.sylevik.netlab.dtn.scampi.applib.impl.writer;

import java.io.DataOutputStream;
import java.io.IOException;

final class SubscribeSenderTask extends AppLibSenderTask {
    
    private final String service;
    
    SubscribeSenderTask(DataOutputStream out, String service) {
        super(out);
        this.service = service;
    }
    
    @Override
    protected final void send(DataOutputStream out) throws IOException {
        byte[] serviceBytes = service.getBytes("UTF-8");
        int msgLen = 8 + serviceBytes.length;
        
        out.writeInt(msgLen);
        // Message type: subscribe
        out.writeInt(100);
        out.write(serviceBytes);
    }
    
}
