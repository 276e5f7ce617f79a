/*
 * Reads a NamedPosition header and then a SaveState body from the same stream, in that order.
 */
package unnamed;

import java.io.DataInputStream;

public final class DataBundle {
	public NamedPosition header;
	public SaveState body;
	
	public DataBundle(DataInputStream is) throws Exception {
		read(is);
	}
	
	private void read(DataInputStream is) throws Exception {
		header = new NamedPosition(is);
		
		body = new SaveState();
		body.load(is);
	}
}
