/*
 * Decodes one fixed-layout record from a stream, keeping the action id and four target flags.
 * Every field is read, even unused ones, so the stream ends up at the start of the next record.
 */
package unnamed;

import java.io.DataInputStream;

public final class ProfileFlags {

	public int		actionId;

	public boolean	enemy;
	public boolean	ally;
	public boolean	self;
	public boolean	area;

	public ProfileFlags(DataInputStream stream) throws Exception {
		readFlags(stream);
	}

	private void readFlags(DataInputStream stream) throws Exception {
		actionId = stream.readInt();

		// the following values are read but not kept
		stream.readInt();

		stream.readInt();

		stream.readInt();
		stream.readInt();
		stream.readInt();

		// Eight booleans follow, and the ones kept are the fourth to sixth and the eighth.
		stream.readBoolean();
		stream.readBoolean();
		stream.readBoolean();
		enemy = stream.readBoolean();
		ally = stream.readBoolean();
		self = stream.readBoolean();
		stream.readBoolean();
		area = stream.readBoolean();
	}
}
