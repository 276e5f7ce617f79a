/*
 * Bundles an outgoing buffer, which each constructor starts with four zero bytes before begin and
 * other writes append big-endian values, with an incoming stream opened over a received array.
 * keepData decides whether that array is also kept in rawData. close releases both sides and nulls
 * them, so the packet cannot be written or read afterwards.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Packet {

    public boolean hasInput = false;
    public DataInputStream in;
    public DataOutputStream out;
    public ByteArrayOutputStream outBuffer;
    public ByteArrayInputStream inBuffer;

    public boolean keepData = false;

    public boolean ok = false;

    public byte[] rawData = null;

    // Four zero bytes written at the start of every outgoing packet
    private static final byte[] header = new byte[4];

    public Packet() {
        this.outBuffer = new ByteArrayOutputStream();
        this.out = new DataOutputStream(this.outBuffer);

        try {
            // The catch only satisfies the checked IOException that DataOutputStream declares; the
            // bytes go to an in-memory buffer.
            this.out.write(header);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Packet(boolean keepData) {
        this.keepData = keepData;
        this.outBuffer = new ByteArrayOutputStream();
        this.out = new DataOutputStream(this.outBuffer);

        try {
            this.out.write(header);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void begin(int data) {
        try {
            // writeInt appends four bytes, high byte first, after the header; failures are
            // rethrown unchecked so callers need no try.
            this.out.writeInt(data);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public final void openForReading(byte[] packet, boolean fromServer) {
        // The array reference itself is kept, so later changes to it show in rawData.
        if (this.keepData) {
            this.rawData = packet;
        }

        this.inBuffer = new ByteArrayInputStream(packet);
        this.in = new DataInputStream(this.inBuffer);
        this.hasInput = true;
    }

    /**
     * Each stream is closed only when non-null, and the output buffer is emptied by reset before
     * closing.
     */
    public final void close() throws IOException {
        if (this.outBuffer != null) {
            this.outBuffer.reset();
            this.outBuffer.close();
            this.outBuffer = null;
        }

        if (this.out != null) {
            this.out.close();
            this.out = null;
        }

        this.rawData = null;

        if (this.inBuffer != null) {
            this.inBuffer.close();
        }

        if (this.in != null) {
            this.in.close();
        }

        this.inBuffer = null;
        this.in = null;
    }
}
