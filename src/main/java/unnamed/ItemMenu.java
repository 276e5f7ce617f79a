package unnamed;

import java.util.Vector;

// ── ItemMenu ─────────────────────────────────────────────────────────────────
// Item selection panel.  Lists items the player holds (or can afford).
// `indices[]` maps menu row → Catalog item index so selection works correctly
// even when unavailable items are silently skipped.



public final class ItemMenu extends MenuScreen
{
  public int[] indices;  // displayed row → Catalog.items[] item index

  public ItemMenu(int menuId, int menuType, String[] labels)
  {
    super(menuId, menuType, labels);
  }

  // ── Click handling ────────────────────────────────────────────────────────

  public final void onItemSelected(int displayRow, int itemIndex)
  {
    // Translates the displayed row through indices, since rows skip items that were filtered out.
    // A highlighted row shows the skill's description (its subtitle, which nothing else reads), as
    // other menus show a row's hint; choosing the row (onCommitValue) opens menu 8 for that skill.
    MenuScreen.showText(Catalog.entries[this.indices[itemIndex]].subtitle);
  }

  public final Vector copySourceItems(int count)
  {
    Vector v = super.copySourceItems(count);
    // Sized for the whole catalog. Only the first n entries are meaningful and the rest stay 0.
    this.indices = new int[Catalog.count];
    int n = 0;
    for(int i = 0; i < Catalog.count; i++)
      if(Catalog.entries[i].requiredIds[GameClient.player.kind] + GameClient.player.unitCounts[i] <= GameClient.player.income
          || GameClient.player.unitCounts[i] > 0)
      {
        // Each row reads "(count)name", for example "(2)Potion".
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        String s = Integer.toString(GameClient.player.unitCounts[i]);
        sb.append(s);
        sb.append(")");
        s = Catalog.entries[i].title;
        sb.append(s);
        s = sb.toString();
        v.addElement(s);
        this.indices[n++] = i;
      }
    return v;
  }

  public final void onCommitValue(int listIndex, int itemFlag) throws Exception
  {
    // Stores the catalog index, not the row, so screen 8 can read the chosen item.
    Selection.selected2 = this.indices[itemFlag];
    MenuScreen.openScreen(8);
  }
}
