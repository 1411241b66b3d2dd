/*
 * Holds two byte arrays and a LinkedCollection table, without methods.
 */
package unnamed;

public final class ResourceData {
   public byte[] bytesA;
   public byte[] bytesB;
   public LinkedCollection table;
}
