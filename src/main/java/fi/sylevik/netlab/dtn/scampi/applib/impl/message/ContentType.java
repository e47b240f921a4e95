package fi.sylevik.netlab.dtn.scampi.applib.impl.message;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One content item of a message.
 */
public abstract class ContentType {
    
    /**
     * Writes the item to the API stream as framed messages.
     */
    public abstract void sendToApi(DataOutputStream out) throws IOException;
    
}
