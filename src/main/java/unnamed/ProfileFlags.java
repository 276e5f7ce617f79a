package unnamed;

import java.io.DataInputStream;

public final class ProfileFlags {

	public int		version;

	public boolean	flagA;
	public boolean	flagB;
	public boolean	flagC;
	public boolean	flagD;

	/**
	 * The stream is fully consumed by the constructor, so the caller's stream is left positioned
	 * after these fields.
	 */
	public ProfileFlags(DataInputStream stream) throws Exception {
		readFlags(stream);
	}

	private void readFlags(DataInputStream stream) throws Exception {
		version = stream.readInt();

		// the following values are read but not kept
		stream.readInt();

		stream.readInt();

		stream.readInt();
		stream.readInt();
		stream.readInt();

		stream.readBoolean();
		stream.readBoolean();
		stream.readBoolean();
		flagA = stream.readBoolean();
		flagB = stream.readBoolean();
		flagC = stream.readBoolean();
		stream.readBoolean();
		flagD = stream.readBoolean();
	}
}
