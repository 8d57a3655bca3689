package org.dorterix.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * manages a list of all locks currently held within this cache.
 */
class LockIO {
	/**
	 * list of all locks currently held within this cache
	 */
	public Map<String,Lock> globalLockList;
	/**
	 * create a manager with an empty lock list
	 */
	public LockIO() {
		// A plain HashMap, not synchronized; access from several threads needs outside locking.
		globalLockList=new HashMap<String,Lock>();
	}
	/**
	 * update lock state; currently does nothing
	 */
	public void update() {
	}
}
