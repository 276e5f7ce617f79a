package unnamed;

// A column/row position with a type value.
public final class Cell
{
  public int col;
  public int row;
  public short type;

  /**
   * outer is accepted but not stored.
   */
  public Cell(TileMap outer, int col, int row, short type)
  {
    this.col = col;
    this.row = row;
    this.type = type;
  }
}
