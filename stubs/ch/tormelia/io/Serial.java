/** Stand-in for the maker's library ch.tormelia.io (not the real one). */
package ch.tormelia.io;

/**
 * An object that writes itself to and reads itself from the serial text format.
 */
public interface Serial
{
   /**
    * Writes the object: openComplexObject(class name), its fields with write2, closeComplexObject.
    */
   public void writeTo(SerialOutputStream o);

   /**
    * Reads the fields that follow the opening token, up to and including the closing "}".
    */
   public Object readFrom(SerialInputStream i);
}
