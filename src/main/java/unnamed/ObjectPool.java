/*
 * Recycles Effect objects through a free list linked by their nextFree fields: release pushes an
 * item on the head, and acquire pops the head or calls factory.createEmpty() when the list is
 * empty.
 */
package unnamed;

public final class ObjectPool {

   private Effect factory;
   private Effect head;

   public ObjectPool(final Effect factory) { this.head = null; this.factory = factory; }

   public final Effect acquire() {
      if (this.head == null) return this.factory.createEmpty();

      final Effect result = this.head;
      this.head = result.nextFree;
      // Unlink the returned item so it no longer points into the free list.
      result.nextFree = null;
      result.pool = null;
      return result;
   }

   public final void release(final Effect item) {
      item.pool = null;
      item.nextFree = this.head;
      this.head = item;
   }
}
