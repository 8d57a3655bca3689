package org.dorterix.cache;

import java.io.IOException;

import org.dorterix.OptionList;

/**
 * Handles page requests from internal storage
 * 
 */
public class Cache {
	/**
	 * collection of pages at which data is maintained
	 */
	private SoftCollection pages=null;
	/**
	 * I/O driver for main page cache
	 */
	protected BufferedIo driver;
	/**
	 * I/O driver for page locks
	 */
	protected LockIO lockDriver;
	/**
	 * background maintenance processor for freeing out-of-date page data
	 */
	protected GarbageCollect collectorThread;
	/**
	 * milliseconds to wait for a page lock
	 */
	public int lockTimeout=5000;
	/**
	 * access collection of pages in cache
	 * @return collection of cache pages
	 */
	public Collection getPages() {
		return this.pages;
	}

	/**
	 * create new data cache to manage access to file
	 * @param path the absolute path of the file to be used for storage
	 * @param options cache settings, or null to use defaults
	 * @throws IOException could not create cache space allocated for page
	 */
	public Cache(String path,OptionList options) throws IOException {
		pages=null;
		// File opening precedes option parsing, but the driver reads PAGE_SIZE on each page
		// operation, so the option values take effect for later pages.
		driver=new BufferedIo();
		driver.mapFile(path);
		lockDriver=new LockIO();
		pages=new SoftCollection(this);
		collectorThread=new GarbageCollect(pages,driver);
		// The collector starts before its cycle settings are applied below, so its first cycle may
		// use the defaults.
		collectorThread.start();
		if (options != null) {
			try {
				// Each option is parsed on its own; a value that is not a number leaves that
				// setting at its default and does not stop the rest.
				int newPageSize=Integer.parseInt(options.get("pageSize",Integer.toString(driver.getPageSize())));
				driver.setPageSize(newPageSize);
			}
			catch (NumberFormatException numberException) {}		
			try {
				int increment=Integer.parseInt(options.get("pageIncrement",Integer.toString(driver.getIncrement())));
				driver.setIncrement(increment);
			}
			catch (NumberFormatException numberException) {}		
			try {
				int timeout=Integer.parseInt(options.get("pageLockTimeout",Integer.toString(lockTimeout)));
				lockTimeout=timeout;
			}
			catch (NumberFormatException numberException) {}		
			try {
				int cycleTime=Integer.parseInt(options.get("pageCollectTime",Integer.toString(collectorThread.cycleTime)));
				collectorThread.cycleTime=cycleTime;
			}
			catch (NumberFormatException numberException) {}		
			try {
				int perCycle=Integer.parseInt(options.get("pageCollectCount",Integer.toString(collectorThread.pagePerCycle)));
				collectorThread.pagePerCycle=perCycle;
			}
			catch (NumberFormatException numberException) {}		
			try {
				int retention=Integer.parseInt(options.get("pageRetentionDuration",Integer.toString(collectorThread.retentionDuration)));
				collectorThread.retentionDuration=retention;
			}
			catch (NumberFormatException numberException) {}		
		}
	}
	/**
	 * initiates a 'transaction' by generating a list which defers page modification operations until a commit operation is called.
	 * @return a list for retaining page modification requests
	 */
	public WriteList getWriteList() {
		return new WriteList(this);
	}
	/**
	 * close cache to ensure that all data retained is written to backing store,
	 * and stop the background collector.
	 */
	public void close() throws IOException {
		// Pages are flushed before the driver forces the file, so cached changes reach the disk;
		// the collector is stopped first, so that a page that cannot be written does not hold
		// the flush, and its write error is thrown once the file is closed.
		collectorThread.stopGC();
		pages.flush();
		driver.flush();
		try {
			// Waits at most 5 seconds; the collector checks its stop flag only between cycles.
			collectorThread.join(5000);
		}
		catch (InterruptedException e) {
			//then we really have to go. So much for graceful shutdown,
			//the rest will have to be done by the virtual machine.
		}
		driver.close();
		pages=null;
		if (collectorThread.syncFailure != null) {
			throw collectorThread.syncFailure;
		}
	}
	/**
	 * sets the page size for caching IO. Once this has been done for a given
	 * source, it should not be changed.
	 * @param newSize the size of pages in backing storage
	 */
	public void setPageSize(int newSize) {
		// Flushes first so that dirty pages are written with the old page size before it changes.
		pages.flush();
		driver.setPageSize(newSize);
	}
	/** 
	 * get the current cache segment size, suitable for use if resetting
	 * the data source.
	 * @return page size as set by object creation or by calling {@link Cache#setPageSize(int)}. 
	 */
	public int getPageSize() {
		return driver.getPageSize();
	}
	/**
	 * retrieve the number of pages which will be added to file when
	 * allocation is insufficient.
	 * @return number of physical pages to put in an extended file
	 */
	public int getAutogrowthCount() {
		return driver.getIncrement();
	}
	/**
	 * set the number of pages that is added as a single file growth
	 * cycle. If only one page exceeds the capacity of the file, this is
	 * the number of pages that will be added to it.
	 * @param count the number of pages that will be added
	 */
	public void setAutogrowthCount(int count) {
		driver.setIncrement(count);
	}
}
