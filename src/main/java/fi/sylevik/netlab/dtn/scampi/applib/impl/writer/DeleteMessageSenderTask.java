/*
 * Writes one delete message: an int length that counts itself, an int type 150, then the UTF-8 tag
 * with no length prefix; for the tag "abc" the length is 4 + 4 + 3 = 11.
 */
package fi.sylevik.netlab.dtn.scampi.applib.impl.writer;

import java.io.DataOutputStream;
import java.io.IOException;

final class DeleteMessageSenderTask extends AppLibSenderTask {
    
    private final String appTag;
    
    DeleteMessageSenderTask(DataOutputStream out, String appTag) {
        super(out);
        this.appTag = appTag;
    }
    
    @Override
    public final void send(DataOutputStream out) throws IOException {
        byte[] appTagBytes = appTag.getBytes("UTF-8");
        
        int msgLen = 8 + appTagBytes.length;
        
        out.writeInt(msgLen);
        // Message type: delete
        out.writeInt(150);
        
        out.write(appTagBytes);
        
    }
    
}
