/*
 * Wraps a byte array as one content item and writes it as a single publish-content frame. The
 * array is kept as given, not copied.
 */
package fi.sylevik.netlab.dtn.scampi.applib.impl.message;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A content item held in memory as bytes.
 */
public final class BufferContentType extends ContentType {
    
    private final byte[] data;
    
    public BufferContentType(byte[] data) {
        this.data = data;
    }
    
    public byte[] getData() {
        return data;
    }
    
    @Override
    public void sendToApi(DataOutputStream out) throws IOException {
        // The length counts the 4-byte length field, the 4-byte type and the data.
        out.writeInt(8 + data.length);
        // Message type: publish content (buffer)
        out.writeInt(111);
        // No length field precedes the bytes, because the reader takes the rest of the frame as
        // the data. An empty array gives an 8-byte frame.
        out.write(data);
    }
    
}
