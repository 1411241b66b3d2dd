/*
 * One node of LinkedCollection's circular list: a value and links to both neighbours.
 */
package unnamed;

final class ListNode
{
  Object value;
  ListNode next;
  ListNode prev;

  ListNode(Object value, ListNode next, ListNode prev)
  {
    this.value = value;
    this.next = next;
    this.prev = prev;
  }
}
