/*
 * Base for queued writer tasks: execute passes the stream given at construction to the subclass's
 * send, then flushes it, so each task's message is pushed out as one unit.
 */
package fi.sylevik.netlab.dtn.scampi.applib.impl.writer;

import fi.sylevik.netlab.dtn.scampi.applib.impl.util.BlockingSingleThreadExecutor;

import java.io.DataOutputStream;
import java.io.IOException;

abstract class AppLibSenderTask implements BlockingSingleThreadExecutor.Task {
    
    private final DataOutputStream out;
    
    AppLibSenderTask(DataOutputStream out) {
        this.out = out;
    }
    
    @Override
    public void execute() throws IOException {
        send(out);
        out.flush();
    }
    
    protected abstract void send(DataOutputStream out) throws IOException;
    
}
