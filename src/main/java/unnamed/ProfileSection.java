/*
 * Reads a Character2 profile from the stream in readFrom, then applyTo installs it as the
 * strategy's sprite; before readFrom runs, it installs null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ProfileSection extends StrategyEvent2
{
	public Character2 profile;

	@Override
	public final void readFrom( DataInputStream input ) throws Exception
	{
		this.profile = new Character2();
		this.profile.read( input );
	}

	@Override
	public final void applyTo( Strategy strategy ) throws IOException
	{
		( strategy ).sprite = this.profile;
	}
}
