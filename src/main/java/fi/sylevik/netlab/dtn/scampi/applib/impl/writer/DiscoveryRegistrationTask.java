/*
 * Queues an 8-byte frame with no payload that asks for peer discovery reports or cancels them.
 */
package fi.sylevik.netlab.dtn.scampi.applib.impl.writer;

import java.io.DataOutputStream;
import java.io.IOException;

final class DiscoveryRegistrationTask extends AppLibSenderTask {
    
    /**
     * true sends type 160, false sends 161.
     */
    private final boolean register;
    
    DiscoveryRegistrationTask(DataOutputStream out, boolean register) {
        super(out);
        this.register = register;
    }
    
    @Override
    protected final void send(DataOutputStream out) throws IOException {
        // Only the length and type fields.
        out.writeInt(8);
        // Message type: peer discovery registration (160) or cancellation (161)
        out.writeInt(register ? 160 : 161);
    }
    
}
