/*
 * Queues an empty 8-byte frame of type 190. Because its last byte is 190, the tests use it as an
 * end-of-output marker.
 */
package fi.sylevik.netlab.dtn.scampi.applib.impl.writer;

import java.io.DataOutputStream;
import java.io.IOException;

final class KeepaliveSenderTask extends AppLibSenderTask {
    
    KeepaliveSenderTask(DataOutputStream out) {
        super(out);
    }
    
    @Override
    protected final void send(DataOutputStream out) throws IOException {
        // Only the length and type fields.
        out.writeInt(8);
        // Message type: keepalive
        out.writeInt(190);
    }
    
}
