/*
 * Writes one publish as a sequence of framed messages on the stream: a start frame with service,
 * tag, publish ID, persistence flag and lifetime, one metadata frame per non-empty namespace,
 * whatever each content item writes for itself, and an end frame. Every frame written here begins
 * with an int length that includes its own four bytes, followed by an int type. The base class
 * flushes only after the whole sequence has been written.
 */
package fi.sylevik.netlab.dtn.scampi.applib.impl.writer;

import fi.sylevik.netlab.dtn.scampi.applib.SCAMPIMessage;
import fi.sylevik.netlab.dtn.scampi.applib.impl.message.ContentType;
import fi.sylevik.netlab.net.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

final class PublishSenderTask extends AppLibSenderTask {
    
    private final SCAMPIMessage message;
    private final String service;
    private final int publishID;
    
    PublishSenderTask(DataOutputStream out,
                      SCAMPIMessage msg,
                      String service,
                      int publishID) {
        
        super(out);
        this.message = msg;
        this.service = service;
        this.publishID = publishID;
        
    }
    
    @Override
    protected final void send(DataOutputStream out) throws IOException {
        
        sendStartMsg(out, service, message.getAppTag(), message.isPersistent(), publishID);
        
        Map<String, Map<String, Object>> metadata = message.getMetadata();
        Set<String> namespaces = metadata.keySet();
        
        // Namespaces mapped to null or to an empty map are skipped, so they produce no frame at
        // all.
        for (String ns : namespaces) {
            try {
                Map<String, Object> ns_metadata = metadata.get(ns);
                if (ns_metadata == null || ns_metadata.size() == 0) {
                    // skip this namespace
                    continue;
                }
                sendMetadataMsg(out, ns, ns_metadata);
            } catch (IOException e) {
                throw e;
            }
        }
        
        // Content items are written in the order the message returns them, after all metadata and
        // before the end frame.
        for (ContentType item : message.getContent()) {
            item.sendToApi(out);
        }
        
        sendEndMsg(out);
        
    }
    
    private void sendStartMsg(DataOutputStream out,
                              String service,
                              String appTag,
                              boolean persistent,
                              int publishID)
        throws IOException {
        
        byte[] serviceBytes = service.getBytes("UTF-8");
        byte[] appTagBytes = appTag.getBytes("UTF-8");
        
        // 29 covers the fixed fields: length 4, type 4, two length prefixes 4 + 4, publish ID 4,
        // boolean 1 and lifetime 8. For service "news" and tag "t1" the length is 29 + 4 + 2 = 35.
        int msgLen = 29 + serviceBytes.length + appTagBytes.length;
        
        out.writeInt(msgLen);
        // Message type: publish start
        out.writeInt(105);
        
        out.writeInt(serviceBytes.length);
        out.write(serviceBytes);
        
        out.writeInt(appTagBytes.length);
        out.write(appTagBytes);
        
        out.writeInt(publishID);
        out.writeBoolean(persistent);
        out.writeLong(message.getLifetime());
    }
    
    private void sendMetadataMsg(DataOutputStream out,
                                 String namespace,
                                 Map<String, Object> metadata)
        throws IOException {
        
        if (metadata.size() == 0) {
            return;
        }
        
        byte[] namespaceBytes = namespace.getBytes("UTF-8");
        // The body is built in memory first because its length, which depends on which entries are
        // kept, has to be written before it.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        
        // Message type: publish metadata
        dout.writeInt(110);
        dout.writeInt(namespaceBytes.length);
        dout.write(namespaceBytes);
        
        for (Map.Entry<String, Object> meta : metadata.entrySet()) {
            
            String key = meta.getKey();
            byte[] keyBytes = key.getBytes("UTF-8");
            
            Object value = meta.getValue();
            
            // The key is written inside each branch, so an entry whose value is null or of another
            // type leaves no bytes behind. Each kept entry is key length, key, value-type int,
            // then the value: length-prefixed UTF-8 for strings, 8 bytes for long and double.
            if (value instanceof String) {
                dout.writeInt(keyBytes.length);
                dout.write(keyBytes);
                
                String stringValue = (String) value;
                byte[] stringValueBytes = stringValue.getBytes("UTF-8");
                
                // Value type: string
                dout.writeInt(0);
                dout.writeInt(stringValueBytes.length);
                dout.write(stringValueBytes);
            } else if (value instanceof Long) {
                dout.writeInt(keyBytes.length);
                dout.write(keyBytes);
                
                Long longValue = (Long) value;
                
                // Value type: long
                dout.writeInt(1);
                dout.writeLong(longValue);
            } else if (value instanceof Double) {
                dout.writeInt(keyBytes.length);
                dout.write(keyBytes);
                
                Double doubleValue = (Double) value;
                
                // Value type: double
                dout.writeInt(2);
                dout.writeDouble(doubleValue);
            } else {
                // Skip entry
                Util.log_debug("Unknown metadata type for key '"
                        + key + "'.", this);
            }
            
        }
        
        dout.flush();
        byte[] msgBytes = bout.toByteArray();
        dout.close();
        
        // Adds 4 for the length field itself. For namespace "a" with one long entry under key "k",
        // the body is 4 + 4 + 1 + 4 + 1 + 4 + 8 = 26 bytes, so 30 is written. If every entry was
        // skipped, the frame still goes out with only the type and the namespace.
        out.writeInt(msgBytes.length + 4);
        out.write(msgBytes);
    }
    
    private void sendEndMsg(DataOutputStream out) throws IOException {
        // 8 covers only the length and type fields; the end frame carries no body.
        out.writeInt(8);
        // Message type: publish end
        out.writeInt(106);
    }
    
}
