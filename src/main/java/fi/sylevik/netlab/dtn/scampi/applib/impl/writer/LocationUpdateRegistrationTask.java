/*
 * Queues an 8-byte frame with no payload that registers for location updates or cancels the
 * registration.
 */
package fi.sylevik.netlab.dtn.scampi.applib.impl.writer;

import java.io.DataOutputStream;
import java.io.IOException;

final class LocationUpdateRegistrationTask extends AppLibSenderTask {
    
    /**
     * true sends type 170, false sends 171.
     */
    private final boolean register;
    
    LocationUpdateRegistrationTask(DataOutputStream out, boolean register) {
        super(out);
        this.register = register;
    }
    
    @Override
    protected final void send(DataOutputStream out) throws IOException {
        // Only the length and type fields.
        out.writeInt(8);
        // Message type: location update registration (170) or cancellation (171)
        out.writeInt(register ? 170 : 171);
    }
    
}
