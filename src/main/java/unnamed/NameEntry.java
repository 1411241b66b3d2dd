/*
 * Package-private holder pairing a key and value with an index.
 */
package unnamed;

final class NameEntry {
   String key;
   String value;
   int index;
}
