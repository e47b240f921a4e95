/*
 * Queues the application's handshake: 16 bytes holding the API magic and the major and minor
 * version. Unlike every other message the writer sends, it is not framed.
 */
package fi.sylevik.netlab.dtn.scampi.applib.impl.writer;

import java.io.DataOutputStream;
import java.io.IOException;

final class ContactHeaderSenderTask extends AppLibSenderTask {
    
    /**
     * Written with writeLong, so all 64 bits go out, big-endian.
     */
    private final long apiMagic;
    private final int versionMajor;
    private final int versionMinor;
    
    ContactHeaderSenderTask(DataOutputStream out, long apiMagic, int versionMajor, int versionMinor) {
        super(out);
        this.apiMagic = apiMagic;
        this.versionMajor = versionMajor;
        this.versionMinor = versionMinor;
    }
    
    @Override
    protected final void send(DataOutputStream out) throws IOException {
        // The application's contact header has no length or type field, and no EID: the magic as
        // 8 bytes, then the major and minor version as 4 bytes each.
        out.writeLong(apiMagic);
        out.writeInt(versionMajor);
        out.writeInt(versionMinor);
    }
    
}
