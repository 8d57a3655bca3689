package org.dorterix.cache;

import java.io.IOException;
import java.util.HashMap;

/**
 * A LockList is a temporary store for multiple locks. This is, it allows tracking of those locks held within
 * a transaction. Basically, it is a monitor for the lifecycle of a lock.
 */

public class LockList
{
   Cache container;
   /**
    * Maps page id to page id; keying by id keeps one entry per page however often it is locked
    * through this list.
    */
   HashMap<Long, Long> list = new HashMap<Long, Long>();

   public LockList(Cache owner)
   {
      container = owner;
   }
   /**
    * unlockAll tries to remove all locks associated with the <code>LockList</code>. No matter if a lock already has been removed,
    * this method will try to unlock a lock. If a lock was released then it is not associated with the this thread anymore, so it
    * would not removed.
    */
   public void unlockAll()
   {
      // Values are copied to an array first because unlocking a page removes its id from this same
      // map.
      Object[] locks = list.values().toArray();
      for (int i = 0; i < locks.length; i++)
         try
         {
            // Fetching with null allowed means an id of 0 does not throw; an IOException skips
            // that page but the others are still unlocked.
            Page p = container.getPages().get((Long) locks[i], true);
            if (p != null)
               p.unlock();
         }
         catch (IOException ioe)
         {
         }
      // The map is replaced even when an unlock failed, so the list never keeps stale ids.
      list = new HashMap<Long, Long>();
   }
}
