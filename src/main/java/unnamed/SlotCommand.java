package unnamed;

// Command bound to a slot: a non-negative slot is passed to ChatInput,
// a negative one selects all.
public final class SlotCommand implements Character
{
  public int slot;

  public SlotCommand(int slot)
  {
    this.slot = slot;
  }

  public final void onPress(int action)
  {
    // Zero is a valid team slot; only negatives mean all.
    if(this.slot >= 0)
      ChatInput.instance.selectTeam(this.slot);
    else
      ChatInput.instance.selectAll();
  }
}
