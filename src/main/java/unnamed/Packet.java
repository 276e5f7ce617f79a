package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Packet {

    public boolean hasInput = false;
    public DataInputStream input;
    public DataOutputStream output;
    public ByteArrayOutputStream outBuffer;
    public ByteArrayInputStream inBuffer;

    public boolean keepData = false;

    public byte[] data = null;

    // Four zero bytes written at the start of every outgoing packet
    private static final byte[] header = new byte[4];

    /**
     * Every packet starts with the four header bytes, so the first writeInt fills bytes 4 to 7
     */
    public Packet() {
        this.outBuffer = new ByteArrayOutputStream();
        this.output = new DataOutputStream(this.outBuffer);

        try {
            this.output.write(header);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Packet(boolean keepData) {
        this.keepData = keepData;
        this.outBuffer = new ByteArrayOutputStream();
        this.output = new DataOutputStream(this.outBuffer);

        try {
            this.output.write(header);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void writeInt(int data) {
        try {
            this.output.writeInt(data);
        } catch (IOException e) {
            // Only the message of the IOException is kept
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * fromServer is not used. The byte array is kept in data only when keepData is set
     */
    public final void openForReading(byte[] packet, boolean fromServer) {
        if (this.keepData) {
            this.data = packet;
        }

        this.inBuffer = new ByteArrayInputStream(packet);
        this.input = new DataInputStream(this.inBuffer);
        this.hasInput = true;
    }

    /**
     * Null checks make repeated calls harmless. Writing after close fails because output is null
     */
    public final void close() throws IOException {
        if (this.outBuffer != null) {
            this.outBuffer.reset();
            this.outBuffer.close();
            this.outBuffer = null;
        }

        if (this.output != null) {
            this.output.close();
            this.output = null;
        }

        this.data = null;

        if (this.inBuffer != null) {
            this.inBuffer.close();
        }

        if (this.input != null) {
            this.input.close();
        }

        this.inBuffer = null;
        this.input = null;
    }
}
