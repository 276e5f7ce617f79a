package unnamed;

// Command bound to a slot: a non-negative slot is passed to ChatInput,
// a negative one selects all.
public final class SlotCommand implements ActionTarget
{
  public int slot;

  public SlotCommand(int slot)
  {
    this.slot = slot;
  }

  public final void performAction(int action)
  {
    // Zero is a valid team slot; only negatives mean all.
    if(this.slot >= 0)
      ChatInput.instance.open(this.slot);
    else
      ChatInput.instance.finish();
  }
}
