/*
 * Holds level state parsed from a binary stream: map id, seed, an entry list, twenty counts, a
 * timer, ItemData records keyed by their flags byte, energy values and rows of int arrays. The
 * constructor sets empty defaults and parses only when a stream is given. adjustEnergy clamps
 * energy to Area.levelThresholds and lowers minLevel to the level the new energy reaches.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class LevelData {



	public int[] counts;
	public Vector entries;
	public int total;
	public int maxLevel;
	public Hashtable lookup;
	public int mapId;
	public int seed;
	public int energy;
	public int minEnergy;
	public int minLevel;
	public int timer;
	public Vector rows;

    public LevelData (Area area, DataInputStream dis) throws Exception
    {
    	total = 0;
    	maxLevel = 0;
 	    entries = new Vector();
 	    counts = new int[20];
 	    lookup = new Hashtable();
 	    minEnergy = 0;
        minLevel = 0;
 	    rows = new Vector();
        if(dis != null)
            readFrom(dis);
    }

    private void readFrom(DataInputStream dis)
        throws Exception
    {
 		// Parsed data starts maxLevel at 2, so addEntry raises it only for items whose flags
 		// exceed 2.
 		maxLevel = 2;
 		lookup.clear();
 		// This int, and the boolean read later, are discarded only to keep the stream aligned.
 		dis.readInt();
 		mapId = dis.readInt();
 		seed = dis.readInt();
 		for (int i = dis.readInt(); i > 0; i--)
 		    entries.addElement(new Integer(dis.readInt()));
 		for (int j = 0; j < counts.length; j++)
 		    counts[j] = dis.readInt();
 		timer = dis.readInt();
 		for (int k = dis.readInt(); k > 0; k--)
 		    readEntry(dis);
 		dis.readBoolean();
 		energy = dis.readInt();
 		minEnergy = dis.readInt();
 		total = dis.readInt();
 		minLevel = dis.readInt();
 		for (int l = dis.readShort(); l > 0; l--)
 		{
 		    int[] ai = new int[dis.readShort()];
 		    for (int i1 = 0; i1 < ai.length; i1++)
 		        ai[i1] = dis.readInt();
 		    rows.addElement(ai);
 		}
	}

	private void readEntry(DataInputStream dis)
	    throws Exception
	{
		addEntry(new ItemData(dis));
	}

    public final void addEntry(ItemData item)
    {
    	maxLevel = Math.max(maxLevel, item.flags);
    	// Items sharing a flags value replace each other in lookup, while maxLevel keeps the
    	// highest value seen.
    	lookup.put(new Byte(item.flags), item);
    }
	
    public final void addTimeBonus(int delta)
    {
        timer += delta;
    }

    private int findLevel(){
    	int i = 0;
    	// Returns the last threshold index that energy reaches; thresholds {0,100,300} with energy
    	// 150 give 1, and energy below every threshold gives 0.
    	for(int j = 0; j < Area.levelThresholds.length; j++)
    	{
    		if(energy >= Area.levelThresholds[j])
    			i = j;
    	}
    	return i;
    }
	
    public final int adjustEnergy(int i)
    {

		energy += i;
		if(energy < 0)
		    energy = 0;
		// Clamping to the last threshold caps findLevel at the top index.
		if(energy > Area.levelThresholds[Area.levelThresholds.length - 1])
		    energy = Area.levelThresholds[Area.levelThresholds.length - 1];
		int j;
		// minLevel only ever falls, so it records the lowest level reached.
		if((j = findLevel()) < minLevel)
		    minLevel = j;
		return energy;
    }
}
