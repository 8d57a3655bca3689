package org.dorterix.cache;

/**
 * a lock held on a cache page
 */
public class Lock {
    /**
     * name of user or thread that will access this page
     */
    protected String owner;
    /**
     * what this user can do once this page has been locked.
     */
    protected LockType type;
    /**
     * cache entry identifier that is locked
     */
    protected long pageId;
    /**
     * internal name used for storing this object
     */
    protected String lockId = "";
    /**
     * debugging information for this lock
     */
    protected String debugInfo = "";

    /**
     * get name of thread or agent with this lock
     * @return thread name
     */
    public String getOwner() {
        // May be null for a lock made by the no-argument constructor.
        return owner;
    }

    /**
     * get nature of activity undertaken on this page
     * @return locking info
     */
    public LockType getType() {
        return type;
    }

    /**
     * get entry number to be locked
     * @return cache page entry
     */
    public long getPageId() {
        return pageId;
    }

    /**
     * create an empty lock with no owner, type or page
     */
    protected Lock() {
        super();
        owner = null;
        type = null;
        pageId = 0;
    }
}
