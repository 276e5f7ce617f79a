/*
 * Holds a two-sided record read from a stream: an id, two Account entries, a finished flag and a
 * duration. startTime is stamped from the local clock when the record is read. getBranchById and
 * getOtherBranch look up a side by Account id and return null when neither side matches.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Transition
{
  public int id;
  public Account firstBranch;
  public Account secondBranch;
  public boolean finished = false;
  public long startTime;
  public long duration;

  public Transition(DataInputStream stream)
    throws IOException
  {
    readFrom(stream);
  }

  private void readFrom(DataInputStream stream)
    throws IOException
  {
    // The stream layout must be an int, two Accounts, a boolean and then a long, in this order.
    this.id = stream.readInt();
    this.firstBranch = new Account(stream);
    this.secondBranch = new Account(stream);
    this.finished = stream.readBoolean();
    this.duration = stream.readLong();
    this.startTime = System.currentTimeMillis();
  }

  public final Account getBranchById(int branchId) {
    if (this.firstBranch.id == branchId) {
      return this.firstBranch;
    }
    if (this.secondBranch.id == branchId) {
      return this.secondBranch;
    }
    return null;
  }

  public final Account getOtherBranch(int branchId) {
    if (this.firstBranch.id == branchId) {
      return this.secondBranch;
    }
    if (this.secondBranch.id == branchId) {
      return this.firstBranch;
    }
    return null;
  }

  public final int currentSpeed() {
    return this.finished ? 
      GameClient.rowCount : 
      GameClient.upgradeCost;
  }
}
