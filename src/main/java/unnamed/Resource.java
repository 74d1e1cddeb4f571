/*
 * Declares the four lock calls a shared resource offers to readers and a writer.
 */
package unnamed;

/**
 * A resource that readers share and a writer holds alone (Index implements it).
 */
public interface Resource
{
   public void setReadLock();

   public void releaseReadLock();

   public void setWriteLock();

   public void releaseWriteLock();
}
