/*
 * Keeps a doubly linked list of Effect nodes in the order given by Effect.precedes: a node that
 * precedes another is placed after it. head, tail and size are updated together on every change.
 * insertSorted adds one node at a time. merge splices in all nodes of another list and leaves that
 * list empty. clear unlinks every node and passes it to recycle.
 */
package unnamed;

public final class SortedNodeList
{
  public Effect head = null;
  public Effect tail = null;
  public int size = 0;

  public final void clear() {
    if (this.head != null) {
      Effect node = this.head;
      // next is saved before the node's links are cleared, because the walk would otherwise lose
      // its place.
      do {
        Effect next = node.next;
        node.prev = null;
        node.next = null;
        node.recycle();
        node = next;
      }while (node != null);
    }

    this.head = null;
    this.tail = null;
    this.size = 0;
  }

  private void addLast(Effect node) {
    node.next = null;
    node.prev = null;

    if (this.tail == null) {
      this.head = node;
    }
    else {
      node.prev = this.tail;
      this.tail.next = node;
    }

    this.tail = node;
    this.size += 1;
  }

  private void addFirst(Effect node) {
    node.next = null;
    node.prev = null;

    if (this.head == null) {
      this.head = node;
      this.tail = node;
    }
    else {
      node.next = this.head;
      this.head.prev = node;
      this.head = node;
    }

    this.size += 1;
  }

  public final void insertSorted(Effect node) {
    // An empty list, or a node that precedes the tail, goes straight to the end. Otherwise the
    // backward search starts at the tail's predecessor, since the tail has already been compared.
    if ((this.tail == null) || (node.precedes(this.tail))) {
      addLast(node);
      return;
    }

    node.next = null;
    node.prev = null;

    // walk backwards from the tail to find the insertion point
    Effect cursor = this.tail;
    while ((cursor = cursor.prev) != null) {
      if (node.precedes(cursor)) {
        Effect next = cursor.next;
        cursor.next = node;
        node.prev = cursor;
        node.next = next;

        if (next == null) {
          this.tail = node;
        }
        else {
          next.prev = node;
        }

        this.size += 1;
        return;
      }
    }

    // No existing node was found that the new node precedes, so it becomes the new head.
    addFirst(node);
  }

  /**
   * A single pass over both lists. Each node of the other list is placed before the first current
   * node that precedes it. This gives a sorted merge when both lists are already in order.
   */
  public final void merge(SortedNodeList other)
  {
    if (other.head == null) {
      return;
    }

    if (this.head == null) {
      this.head = other.head;
      this.tail = other.tail;
      this.size = other.size;
      other.head = null;
      other.tail = null;
      other.size = 0;
    }
    else {
      Effect otherNode = other.head;
      Effect otherTail = other.tail;
      int otherSize = other.size;
      other.head = null;
      other.tail = null;
      other.size = 0;

      Effect current = this.head;
      int inserted = 0;

      do {
        Effect next;
        if (current.precedes(otherNode)) {
          next = otherNode.next;
          Effect prev = current.prev;
          current.prev = otherNode;
          otherNode.next = current;
          otherNode.prev = prev;

          if (prev == null) {
            this.head = otherNode;
          }
          else {
            prev.next = otherNode;
          }

          this.size += 1;
          inserted++;
          current = otherNode;
          otherNode = next;
          if (next == null) {
            break;
          }
        }
      }
      while ((current = current.next) != null);

      // append whatever is left of the other list
      if (otherNode != null) {
        otherNode.prev = this.tail;
        this.tail.next = otherNode;
        this.tail = otherTail;
      }

      // Nodes appended as one block were not counted in the loop, so size grows here by the rest.
      // For example, merging 5 nodes of which 2 were spliced in adds 2 in the loop and 3 here.
      this.size += otherSize - inserted;
    }
  }
}
