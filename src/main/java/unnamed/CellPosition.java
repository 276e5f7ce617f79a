/*
 * Mutable cell record of column, row, size and level, plus its own Stats tally built from a zero
 * short.
 */
package unnamed;

public final class CellPosition
{
	public int col;
	public int row;
	public int width;
	public int height;
	public int level;
	public Stats tally;

	public CellPosition( int fromCol, int fromRow, int width, int height, int level )
	{
		this.tally = new Stats( ( short )0 );
		this.col = fromCol;
		this.row = fromRow;
		this.width = width;
		this.height = height;
		this.level = level;
	}
}
