package org.dorterix.cache;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.dorterix.Debug;

/**
 * <code>Page</code> represents a database page. 
 * A <code>Page</code> holds position and data of the related database page.
 * 
 * Implements functions for locking and unlocking a page and sharing the page buffer
 * among other concurrent threads.
 * 
 */
public class Page {
	/**
	 * Page start address in the file, always a multiple of 8192 when set by a collection.
	 */
	protected long id = 0;
	/**
	 * Never replaced: a thread holding this lock must find it again to release it.
	 */
	protected final ReentrantReadWriteLock locks = new ReentrantReadWriteLock();

	protected int lockTimeout = 0;
	protected LockIO lockDriver;
	protected BufferReaderWriter wr;
	protected Object userInfo;

	protected boolean isSync = true;
	protected Object buffer;
	protected int retentionDuration;
	/**
	 * Reset to retentionDuration on every access; the collector thread reads it when deciding on
	 * recycling.
	 */
	protected int retentionCount;

	/**
	 * One entry per thread, so a second lock by the same thread replaces the earlier entry.
	 */
	private HashMap<Thread, Lock> lockList = new HashMap<Thread, Lock>();

	protected Page() {
	}

	/**
 	 * Get the related system memory address of the current page
     * <p>
	 * This memory address points to the page start address.
	 * 
	 * @return Returns the system memory address 
	 */
	public long getID() {
		synchronized (this) {
			retentionCount = retentionDuration;
			return id;
		}
	}

	/**
 	 * Get related interface of the current page
	 * 
	 * @return Returns the page interface
	 */
	public Object userInfo() {
		synchronized (this) {
			retentionCount = retentionDuration;
			return userInfo;
		}
	}

        /**
         * Set related interface of the current page
	* When creating a new Page instance this will be most likely of usage.
        *
        * @param val a pointer to any user object
        *
        */
        public void setUserInfo(Object val) {
                synchronized (this) {
                        retentionCount = retentionDuration;
                        userInfo = val;
                }
        }

	/**
 	 * Get a list of all current locks on the page
     * <p>
	 * 
	 * @see Lock
	 * @return Return a list of all locks
	 */
	public Lock[] getLocks() {
		synchronized (this) {
			retentionCount = retentionDuration;
			return lockList.values().toArray(new Lock[0]);
		}
	}

	/**
 	 * Get the internal serial write counter of the current page
	 * 
	 * @return Returns the write counter
	 */
	public int getWriteCount() {
		synchronized (this) {
			retentionCount = retentionDuration;
			// Returns 1 while changes are unwritten and 0 after a sync, not a real count.
			return (isSync ? 0 : 1);
		}
	}

	/**
 	 * Notifies the current page that the corresponding database page has been changed and 
 	 * adds the current Page to the write list.
     * <p>
     * When adding a page to the write list it will be added as the first element. 
	 * The add operation ensures that only one page per database page id is added.
	 * 
	 * @param writeList specifies writeList instance
	 * @see WriteList
	 */

	public void update(WriteList writeList) {
		// Held on the write list's collection so the check and both inserts happen as one step;
		// the hash keeps the list free of duplicates.
		synchronized (writeList.list) {
			if (writeList.list.hash.get(id) == null) {
				writeList.list.hash.put(id, this);
				writeList.list.list.add(0, this);
			}
		}
		synchronized (this) {
			retentionCount = retentionDuration;
			isSync = false;
		}
	}

	/**
 	 * Try to lock the page instance.
    * <p>
	 * If the lock cannot be acquired within the lock timeout the method returns false.
	 * 
	 * @param type specifies a shared or exclusive lock
	 * @return true if the lock was granted
	 * @see Page
	 * @see LockType
	 */

	public boolean tryLock(LockType type) {
		return tryLock(type, false, null);
	}

	/**
 	 * Try to lock the page instance within a LockList.
     * <p>
	 * If the lock cannot be acquired within the lock timeout the method returns false.
	 * 
	 * @param type specifies a shared or exclusive lock
	 * @param store specifies the lock list that tracks the granted lock
	 * @return true if the lock was granted
	 * @see Page
	 * @see LockType
	 * @see LockList
	 */
	public boolean tryLock(LockType type, LockList store) {
		return tryLock(type, false, store);
	}

	public boolean tryLock(LockType type, boolean ignoreTimeout) {
		return tryLock(type, ignoreTimeout, null);
	}

	// Helper method: dumps the execution stack.
	String dumpCallerStack() {
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		(new LockNotGrantedException()).printStackTrace(printWriter);
		return result.toString();
	}

	public boolean tryLock(LockType type, boolean ignoreTimeout, LockList store) {
		boolean result = false;
		synchronized (this) {
			retentionCount = retentionDuration;
		}
		try {
			boolean ok = true;
			switch (type) {
			case SHARED:
				// Switching to shared first drops any exclusive lock held by this thread.
				while (locks.isWriteLockedByCurrentThread()) {
					locks.writeLock().unlock();
					Debug.getInstance().println("Page", "tryLock", "was exclusive locked");
				}
				// lock the current thread to us
				if (ignoreTimeout == true) {
					// Without a timeout, result is set to true before waiting; a failed 300-second
					// wait throws LockNotGrantedException instead of returning false.
					result = true;
					ok = locks.readLock().tryLock(300, TimeUnit.SECONDS);
				} else {
					// A lockTimeout of 0 means the lock is only granted if it is free right now.
					result = locks.readLock().tryLock(lockTimeout, TimeUnit.MILLISECONDS);
				}
				break;
			case EXCLUSIVE:
				// un-share ourselves
				// Switching to exclusive first drops the shared holds of this thread, since a
				// held read lock would block the write lock.
				while (locks.getReadHoldCount() > 0) {
					locks.readLock().unlock();
					Debug.getInstance().println("Page", "tryLock", "was share locked");
				}
				// lock the current thread to us
				if (ignoreTimeout == true) {
					result = true;
					ok = locks.writeLock().tryLock(300, TimeUnit.SECONDS);
				} else {
					result = locks.writeLock().tryLock(lockTimeout, TimeUnit.MILLISECONDS);
				}
				break;
			}
			if (!ok) {
				Object[] currentLocks = lockList.values().toArray();
				Debug.getInstance().println(
						"Page.tryLock():" + Integer.toString(currentLocks.length) + " locks on page #"
								+ Long.toHexString(id));
				for (int i = 0; i < currentLocks.length; i++) {
					Debug.getInstance().println("Page.tryLock(): already locked by: #" + Integer.toString(i));
					Debug.getInstance().println("Page.tryLock():" + ((Lock) currentLocks[i]).debugInfo);
				}
				throw new LockNotGrantedException();
			}
		} catch (InterruptedException ie) {
			return false;
		}
		if (result) {
			Lock newLock = new Lock();
			Lock previous;
			synchronized (this) {
				newLock.owner = Thread.currentThread().getName();
				newLock.pageId = id;
				newLock.type = type;
				newLock.debugInfo = dumpCallerStack();
				// Example: thread "main" holding page 8192 exclusively gives
				// "main#EXCLUSIVE#8192".
				newLock.lockId = newLock.owner + "#" + type.toString() + "#" + Long.toString(id);
				previous = lockList.put(Thread.currentThread(), newLock);
			}
			// The global map is guarded by the lock driver's monitor, separate from the page
			// monitor, so the two are never held together. The thread's earlier lock of this
			// page, which the new one replaces, leaves it.
			synchronized (lockDriver) {
				if (previous != null)
					lockDriver.globalLockList.remove(previous.lockId);
				lockDriver.globalLockList.put(newLock.lockId, newLock);
			}
			// lock is commited
			if (store != null) {
				// Stored only after the lock is granted, so unlockAll sees just granted locks.
				store.list.put(id, id);
			}
		}
		return result;
	}

	/**
 	 * Get a reader/writer for this page
	 * 
	 * @return Returns reader/writer interface to the page memory
	 */
	public BufferReaderWriter getReaderWriter() {
		synchronized (this) {
			retentionCount = retentionDuration;
			return new BufferReaderWriter(buffer);
		}
	}

	/**
 	 * Tries to unlock the page
	 */
	public void unlock() {
		unlock(null);
	}

	/**
 	 * Tries to unlock the page within a <code>LockList</code>.
	 */
	public void unlock(LockList store) {
		Lock toRemove = null;

		synchronized (this) {
			retentionCount = retentionDuration;
			toRemove = lockList.get(Thread.currentThread());
			// A thread with no recorded lock returns at once and touches no shared state.
			if (toRemove == null)
				return;
			// Every hold of this thread is released, however often it locked the page, so one
			// unlock ends the lock recorded for the thread.
			while (locks.isWriteLockedByCurrentThread()) {
				locks.writeLock().unlock();
			}
			while (locks.getReadHoldCount() > 0) {
				locks.readLock().unlock();
			}
			lockList.remove(Thread.currentThread());
		}
		synchronized (lockDriver) {
			lockDriver.globalLockList.remove(toRemove.lockId);
		}
		// unlock is commited
		if (store != null) {
			store.list.remove(id);
		}
	}

	@Override
	protected void finalize() {
		try {
			locks.readLock().unlock();
			Debug.getInstance().println("lost shared lock on page #" + Long.toHexString(id));
		} catch (Exception lostEx) {
		}
		try {
			locks.writeLock().unlock();
			Debug.getInstance().println("lost exclusive lock on page #" + Long.toHexString(id));
		} catch (Exception lostEx) {
		}
		if (!isSync)
			Debug.getInstance().println("Page.finalize(): lost database changes on page #" + Long.toHexString(id));
	}

}
