/*
 * A circular doubly linked list built around a sentinel node, whose next is the first element and
 * whose prev is the last, so adding and unlinking need no empty-list cases. Elements are reached
 * by index, walking from the nearer end, or in order through a separate cursor moved by reset and
 * next.
 */
package unnamed;

public final class LinkedCollection
{
  private ListNode sentinel;
  private int count;
  private ListNode cursor;

  public LinkedCollection()
  {
    this.sentinel = new ListNode(null, null, null);
    this.count = 0;
    // A self-linked dummy node, so calling next before any reset returns null instead of failing.
    this.cursor = new ListNode(null, null, null);
    this.cursor.next = this.cursor;
    this.sentinel.next = this.sentinel.prev = this.sentinel;
  }

  public final int size()
  {
    return this.count;
  }

  public final void add(Object value)
  {
    ListNode head = this.sentinel;
    // Links the new node between the last element and the sentinel, which appends it.
    ListNode node = new ListNode(value, head, head.prev);
    node.prev.next = node;
    node.next.prev = node;
    this.count += 1;
  }

  public final boolean remove(Object value)
  {
    ListNode node;
    if (value == null)
      for (node = this.sentinel.next; node != this.sentinel; node = node.next)
      {
        if (node.value != null)
          continue;
        unlink(node);
        return true;
      }
    else
      for (node = this.sentinel.next; node != this.sentinel; node = node.next)
      {
        if (!value.equals(node.value))
          continue;
        unlink(node);
        return true;
      }
    return false;
  }

  public final Object get(int index)
  {
    return nodeAt(index).value;
  }

  public final Object removeAt(int index)
  {
    ListNode node = nodeAt(index);
    unlink(node);
    return node.value;
  }

  private ListNode nodeAt(int index)
  {
    if ((index < 0) || (index >= this.count))
      throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + this.count);
    ListNode node = this.sentinel;
    int i;
    // Walks from the nearer end: with 10 elements, index 2 takes three steps forward from the
    // sentinel, and index 7 takes three steps back.
    if (index < this.count >> 1)
    {
      i = 0;
      while (i <= index)
      {
        node = node.next;
        i++;
      }
    }
    else
    {
      i = this.count;
      while (i > index)
      {
        node = node.prev;
        i--;
      }
    }
    return node;
  }

  private void unlink(ListNode node)
  {
    node.prev.next = node.next;
    node.next.prev = node.prev;
    this.count -= 1;
  }

  public final Object[] toArray()
  {
    Object[] items = new Object[this.count];
    int i = 0;
    // Null values are skipped, so their slots stay null at the end of the array.
    for (ListNode node = this.sentinel.next; node != this.sentinel; node = node.next)
      if (node.value != null)
        items[(i++)] = node.value;
    return items;
  }

  public final Object next()
  {
    // After the last element the cursor reaches the sentinel, whose null value marks the end; the
    // call after that wraps to the first element.
    Object value = this.cursor.value;
    this.cursor = this.cursor.next;
    return value;
  }

  public final void reset()
  {
    this.cursor = this.sentinel.next;
  }

  public final void insertBefore(Object value)
  {
    // The value must be a Matcher. It goes before the first element it matches, or at the end when
    // none matches.
    ListNode node = new ListNode(value, this.sentinel, this.sentinel.prev);
    ListNode current = this.sentinel;
    for (current = current.next; current != this.sentinel; current = current.next)
      if (((Matcher)node.value).matches(current.value))
      {
        node.prev = current.prev;
        node.next = current;
        break;
      }
    node.prev.next = node;
    node.next.prev = node;
    this.count += 1;
  }
}
