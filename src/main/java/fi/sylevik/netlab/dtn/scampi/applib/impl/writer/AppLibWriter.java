/*
 * Builds one writer task per outgoing API message and queues it on the single-thread service it
 * extends, so messages reach the shared stream one at a time in queue order. Every public send
 * method first rejects the call once the service state is neither NEW nor RUNNING, then validates
 * its arguments, then queues the task. The contact header and keepalive use the non-blocking
 * addTask, which fails when the queue is full. The other messages use addTaskBlocking, which
 * declares InterruptedException.
 */
package fi.sylevik.netlab.dtn.scampi.applib.impl.writer;

import fi.sylevik.netlab.dtn.scampi.applib.SCAMPIMessage;
import fi.sylevik.netlab.dtn.scampi.applib.impl.util.AbstractService;
import fi.sylevik.netlab.dtn.scampi.applib.impl.util.BlockingSingleThreadExecutor;
import fi.sylevik.netlab.dtn.scampi.applib.impl.util.BlockingSingleThreadService;
import fi.sylevik.netlab.net.Util;

import java.io.DataOutputStream;

public class AppLibWriter extends BlockingSingleThreadService<AppLibSenderTask> {
    
    /**
     * Handed to every task created here; the tasks, not these methods, write to it.
     */
    private final DataOutputStream outStream;
    
    public AppLibWriter(int queueSize, DataOutputStream outStream) {
        super(queueSize);
        this.outStream = outStream;
    }
    
    public final void sendContactHeader(long apiMagic, int versionMajor, int versionMinor)
        throws WriterStoppedException, QueueFullException {
        
        // Checked before argument validation, so a stopped writer reports WriterStoppedException
        // even when the version numbers are also invalid.
        checkStoppedState("sendContactHeader");
        
        if (versionMajor < 0) {
            throw new IllegalArgumentException("versionMajor cannot be less "
                    + "than zero (found '" + versionMajor + "'.");
        }
        if (versionMinor < 0) {
            throw new IllegalArgumentException("versionMinor cannot be less "
                    + "than zero (found '" + versionMinor + "'.");
        }
        
        ContactHeaderSenderTask task = new ContactHeaderSenderTask(outStream, apiMagic, versionMajor, versionMinor);
        try {
            super.addTask(task);
        } catch (BlockingSingleThreadExecutor.QueueFullException e) {
            throw new QueueFullException("", e);
        }
    }
    
    public final void sendSubscribe(String service) throws InterruptedException {
        
        checkStoppedState("sendSubscribe");
        
        checkString(service, "service");
        
        SubscribeSenderTask task = new SubscribeSenderTask(outStream, service);
        super.addTaskBlocking(task);
    }
    
    public final void sendPublish(SCAMPIMessage message, String service, int publishID)
        throws InterruptedException {
        
        checkStoppedState("sendPublish");
        
        if (message == null) {
            throw new NullPointerException("Message cannot be null.");
        }
        checkString(service, "service");
        
        PublishSenderTask task = new PublishSenderTask(outStream,
                                                       message,
                                                       service,
                                                       publishID);
        
        super.addTaskBlocking(task);
    }
    
    public final void sendDelete(String appTag) throws InterruptedException {
        
        checkStoppedState("sendDelete");
        
        checkString(appTag, "appTag");
        
        DeleteMessageSenderTask task = new DeleteMessageSenderTask(outStream,
                                                                   appTag);
        
        super.addTaskBlocking(task);
    }
    
    public final void sendDiscoveryRegistration() throws InterruptedException {
        
        checkStoppedState("sendDiscoveryRegistration");
        
        // Same task type as sendDiscoveryCancellation, differing only in the boolean, which is
        // true here.
        DiscoveryRegistrationTask task = new DiscoveryRegistrationTask(
                outStream,
                true);
        
        super.addTaskBlocking(task);
    }
    
    public final void sendDiscoveryCancellation() throws InterruptedException {
        
        checkStoppedState("sendDiscoveryCancellation");
        
        DiscoveryRegistrationTask task = new DiscoveryRegistrationTask(
                outStream,
                false);
        super.addTaskBlocking(task);
    }
    
    public final void sendLocationUpdateRegistration()
        throws InterruptedException {
        
        checkStoppedState("sendLocationUpdateRegistration");
        
        LocationUpdateRegistrationTask task =
                new LocationUpdateRegistrationTask(outStream, true);
        super.addTaskBlocking(task);
    }
    
    public final void sendLocationUpdateCancellation()
        throws InterruptedException {
        
        checkStoppedState("sendLocationUpdateCancellation");
        
        LocationUpdateRegistrationTask task =
                new LocationUpdateRegistrationTask(outStream, false);
        super.addTaskBlocking(task);
    }
    
    public final void sendMapUpdateRegistration() throws InterruptedException {
        
        checkStoppedState("sendMapUpdateRegistration");
        
        MapTileUpdateRegistrationTask task =
                new MapTileUpdateRegistrationTask(outStream);
        super.addTaskBlocking(task);
    }
    
    /**
     * When the queue is full the keepalive is dropped rather than waited for or thrown: the
     * failure is only logged at debug level, so callers never see it. A stopped writer still
     * throws WriterStoppedException.
     */
    public final void sendKeepalive() {
        
        checkStoppedState("sendKeepalive");
        
        KeepaliveSenderTask task = new KeepaliveSenderTask(outStream);
        try {
            super.addTask(task);
        } catch (BlockingSingleThreadExecutor.QueueFullException e) {
            Util.log_debug("Skipped keepalive, executor queue is full.", this);
        }
    }
    
    /**
     * Null gives NullPointerException and a zero-length string gives IllegalArgumentException;
     * whitespace-only strings pass. name is used only in the message.
     */
    private void checkString(String string, String name) {
        if (string == null) {
            throw new NullPointerException(name + " cannot be null.");
        }
        if (string.length() == 0) {
            throw new IllegalArgumentException(name + " cannot be empty.");
        }
    }
    
    /**
     * State NEW is accepted as well as RUNNING, so the send methods can be called before the
     * service is started; any other state throws.
     */
    private void checkStoppedState(String method) {
        if (state != AbstractService.State.RUNNING && state != AbstractService.State.NEW) {
            throw new WriterStoppedException("Writer has stopped, cannot "
                    + "invoke " + method + ".");
        }
    }
    
    /**
     * Unchecked, so the send methods need not declare it, though sendContactHeader does.
     */
    public static final class WriterStoppedException extends RuntimeException {
        WriterStoppedException(String message) {
            super(message);
        }
    }
    
    /**
     * Checked, and raised only by sendContactHeader when its task cannot be queued.
     */
    public static final class QueueFullException extends Exception {
        QueueFullException(String message, Exception cause) {
            super(message, cause);
        }
    }
    
}
