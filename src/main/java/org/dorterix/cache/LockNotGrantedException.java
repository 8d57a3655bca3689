/*
 * Unchecked exception that Page.tryLock throws when a lock it waited for is not granted in time.
 */
package org.dorterix.cache;

public class LockNotGrantedException extends RuntimeException
{
   private static final long serialVersionUID = 1L;
}
