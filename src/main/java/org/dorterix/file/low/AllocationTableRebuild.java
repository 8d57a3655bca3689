/*
 * Repairs and checks the file's page structure, working from the pages themselves. rebuild() scans
 * every page after page 0 up to three times. The first scan recodes allocation pages and headers
 * to recycled signatures. The second builds a new transaction → collection → page allocation tree
 * from the ids stored in each data page and from the recycled headers. The third, run only when
 * nothing failed, turns the recycled pages into free space. validate() zeroes every live page's
 * link count, then walks the tree from the database header through checkLinkByLevel and the three
 * validate* methods, each raising the count of what it reaches, and finally requires each live
 * page's count to be exactly one. myFile must be set before run(), rebuild() or validate() is
 * used, and run() keeps the file's rebuildInProgress flag set while rebuild() runs.
 */
package org.dorterix.file.low;

import java.io.EOFException;
import java.io.IOException;
import java.io.PrintStream;

import org.dorterix.Debug;
import org.dorterix.cache.BufferReaderWriter;
import org.dorterix.cache.CachingException;
import org.dorterix.cache.LockType;
import org.dorterix.cache.ReadOnlyBufferException;
import org.dorterix.cache.WriteList;
import org.dorterix.file.DatabaseException;
import org.dorterix.file.FileAccessException;

/**
 * rebuild damaged database header and allocation pages
 */
public class AllocationTableRebuild extends Thread {


	/**
	 * Logical path of the current tree walk: the ids and allocation roots met at each level above,
	 * and the page kind the next leaf entries should resolve to. Validators receive a clone from
	 * checkLinkByLevel, so the ids and kind a validator writes while descending stay within that
	 * branch.
	 */
	public class AllocationPosition {
		/**
		 * Transaction and collection ids of the headers above the current branch;
		 * validateCollectionHdr and validatePage compare the ids stored in their own pages with
		 * these.
		 */
		short transactionId;
		short collectionId;
		/**
		 * Logical id of the data page being checked, copied from the page itself by validatePage.
		 */
		long pageId;
		/**
		 * Root of the transaction-related tree, taken from the database header;
		 * validateTransactionHdr checks that looking a transaction id up in it leads back to the
		 * header's own address.
		 */
		long databaseRootId;
		/**
		 * Page-related tree root of the current collection, read from its header; validatePage
		 * looks the page id up in it.
		 */
		long collectionRootAllocationId;
		/**
		 * Collection-related tree root of the current transaction, read from its header;
		 * validateCollectionHdr looks the collection id up in it.
		 */
		long transactionRootAllocationId;
		/**
		 * Kind of page that leaf entries at this point of the walk are expected to reference; it
		 * selects which validator checkLinkByLevel calls for each used leaf entry.
		 */
		AllocationPageKind kind;

		@Override
		public AllocationPosition clone(){
			AllocationPosition result=new AllocationPosition();
			result.transactionId=this.transactionId;
			result.collectionId=this.collectionId;
			result.pageId=this.pageId;
			result.databaseRootId=this.databaseRootId;
			result.collectionRootAllocationId=this.collectionRootAllocationId;
			result.transactionRootAllocationId=this.transactionRootAllocationId;
			result.kind=this.kind;
			return result;
		}
	};

	/**
	 * File being repaired or checked; its cache supplies pages, write lists and the page size.
	 * None of the methods checks it for null before use.
	 */
	public File myFile;
	
	/**
	 * Receives human-readable warnings about inconsistencies found and removed; when null, those
	 * warnings are dropped.
	 */
	public PrintStream output=null;
	/**
	 * Receives an XML-like trace of validate()'s tree walk, one element per line; null turns the
	 * trace off.
	 */
	public PrintStream xmlDump=null;

	/**
	 * Writes one line of the trace, doing nothing when no trace stream is set.
	 */
	private void dump(String s){
		if(xmlDump!=null)
			xmlDump.println(s);
	}
	
	@Override
	public void run(){
		try {
			myFile.rebuildInProgress=true;
			rebuild();
			myFile.rebuildInProgress=false;
		} catch (Exception e) {
			myFile.rebuildInProgress=false;
		}
	}
	
	/**
	 * Checks the transaction header at physicalAddr, reached from a leaf of the
	 * transaction-related tree, and then walks that transaction's collection tree. It returns
	 * false when the page reference is refused, the status is outside the known set, or the
	 * database tree does not map the header's id back to physicalAddr; the caller then clears the
	 * leaf entry. logicalAddr is the caller's clone and is filled with this transaction's id and
	 * collection-tree root for the walk below.
	 */
	private boolean validateTransactionHdr(File file,WriteList wr,long physicalAddr,AllocationPosition logicalAddr) throws IOException, CachingException, DatabaseException, FileAccessException{
		boolean					isSane;
		org.dorterix.cache.Page		buffer=null;

		isSane=true;
		
		try {
			// A reference refused by validatedRef with AllocationTableFormatException makes the
			// header count as not sane without touching any page.
			buffer=file.cache.getPages().get(file.validatedRef(physicalAddr), false);
		} catch (AllocationTableFormatException e) {
			return false;
		}
		
		Debug.getInstance().println("Rebuild","ValidateTransactionHdr()","loading transaction header from #"+Long.toHexString(buffer.getID()));
		TransactionHeader hdr=TransactionHeader.getForWriting(file,buffer);

		String		statusLabel="";
		// The label is only used in the XML trace; a status matching none of the cases keeps the
		// empty label.
		switch(hdr.status){
		case TransactionHeader.TRANSACTION_OPEN: statusLabel="open"; break;
		case TransactionHeader.TRANSACTION_VALIDATING: statusLabel="validating"; break;
		case TransactionHeader.TRANSACTION_CLOSED: statusLabel="closed"; break;
		case TransactionHeader.TRANSACTION_COLLECT: statusLabel="commit"; break;
		case TransactionHeader.TRANSACTION_CANCELED: statusLabel="canceled"; break;
		case TransactionHeader.TRANSACTION_RECYCLABLE: statusLabel="recyclable"; break;
		case TransactionHeader.TRANSACTION_DELETED: statusLabel="deleted"; break;
		}
		
		dump("<changeSet id=\""+Short.toString(hdr.transactionId)+"\" status=\""+statusLabel+"\">");
		
		if( !((hdr.status==TransactionHeader.TRANSACTION_OPEN)|
			  (hdr.status==TransactionHeader.TRANSACTION_CLOSED)|
			  (hdr.status==TransactionHeader.TRANSACTION_CANCELED)|
			  (hdr.status==TransactionHeader.TRANSACTION_COLLECT)|
			  (hdr.status==TransactionHeader.TRANSACTION_DELETED)|
			  (hdr.status==TransactionHeader.TRANSACTION_RECYCLABLE) ) ){
			/* invalid status: reset to closed */
			hdr.status=TransactionHeader.TRANSACTION_CLOSED;
			if(output!=null)
				output.println("Rebuild.ValidateTransactionHdr(): invalid transaction state for transaction #"+Short.toString(hdr.transactionId));
			isSane=false;
		}

		Debug.getInstance().println("Rebuild.ValidateTransactionHdr(): Transaction header details for #"+Long.toHexString(physicalAddr));
		Debug.getInstance().println("Rebuild.ValidateTransactionHdr(): transaction id = "+Short.toString(hdr.transactionId));
		Debug.getInstance().println("Rebuild.ValidateTransactionHdr(): signature = "+Integer.toHexString(hdr.signature));
		Debug.getInstance().println("Rebuild.ValidateTransactionHdr(): status = "+Byte.toString(hdr.status));
		Debug.getInstance().println("Rebuild.ValidateTransactionHdr(): closed id = "+Short.toString(hdr.closedTransactionId));

		// Counts this visit toward the link count that validate() requires to equal one after the
		// walk. The header, with the raised count and any status reset, is stored, released and
		// queued on the write list before the collection tree below is walked.
		hdr.linkCount++;
		logicalAddr.transactionId=hdr.transactionId;
		logicalAddr.transactionRootAllocationId=hdr.allocationRootId;
		Debug.getInstance().println("Rebuild","ValidateTransactionHdr()","saving transaction header to #"+Long.toHexString(buffer.getID()));
		hdr.store(file,buffer.getReaderWriter());
		buffer.unlock();
		buffer.update(wr);
		
		/* now verify allocation tree entry */
		long		addr=AllocationTable.getEntry(file, logicalAddr.databaseRootId, hdr.transactionId);
		// The database tree must map this header's own transaction id back to the address it was
		// reached from; a header reached under another key fails here.
		if(addr!=physicalAddr){
			if(output!=null)
				output.println("Rebuild.ValidateTransactionHdr(): allocation tree does not point to transaction #"+Short.toString(hdr.transactionId));
			isSane=false;
		}


		/* now validate allocation tree */
		try {
			// The collection tree is walked with level -1, so its root's stored level is adopted.
			// EOF and database errors thrown by that walk are swallowed and leave the result
			// unchanged, while a false return makes the header count as not sane.
			logicalAddr.kind=AllocationPageKind.COLLECTION_RELATED;
			if(!checkLinkByLevel(file,wr,logicalAddr,logicalAddr.transactionRootAllocationId,-1,AllocationPageKind.COLLECTION_RELATED))
				isSane=false;
		} catch (EOFException e) {
		} catch (DatabaseException e) {}

		dump("</changeSet>");

		return isSane;
	}

	/**
	 * Counterpart of validateTransactionHdr for a collection header reached from a
	 * collection-related leaf. It checks the status, compares the header's transaction id with the
	 * path, and checks the transaction tree's mapping of the collection id. It then walks the
	 * collection's page tree. The raised link count is stored only after that walk, once the page
	 * has been fetched again.
	 */
	private boolean validateCollectionHdr(File file,WriteList wr,long physicalAddr,AllocationPosition logicalAddr) throws IOException, FileAccessException, CachingException, DatabaseException{
		boolean						isSane;
		org.dorterix.cache.Page				buffer=null;
	
		isSane=true;
		
		try {
			buffer=file.cache.getPages().get(file.validatedRef(physicalAddr), false);
		} catch (AllocationTableFormatException e) {
			return false;
		}

		Debug.getInstance().println("Rebuild","validateCollectionHdr()","loading collection header from #"+Long.toHexString(buffer.getID()));
		CollectionHeader hdr=CollectionHeader.getForWriting(file,buffer);
		
		dump("<collection id=\""+Short.toString(hdr.collectionId)+"\" status=\""+Integer.toString(hdr.status)+"\">");


		// Accepted statuses are deleted, committed and 0; anything else is reset to 0 in the
		// header stored below and makes it count as not sane.
		if( !((hdr.status==CollectionHeader.COLLECTION_DELETED) | 
			  (hdr.status==CollectionHeader.COLLECTION_COMMITTED) | 
			  (hdr.status==0)) ){
			/* invalid status: reset to 0 */
			if(output!=null)
				output.println("Rebuild.ValidateCollectionHdr(): invalid collection status for collection #"+Short.toString(hdr.collectionId));
			hdr.status=0;
			isSane=false;
		}

		Debug.getInstance().println("Rebuild.ValidateCollectionHdr(): Collection header details for #"+Long.toHexString(physicalAddr));
		Debug.getInstance().println("Rebuild.ValidateCollectionHdr(): transaction id = "+Short.toString(hdr.transactionId));
		Debug.getInstance().println("Rebuild.ValidateCollectionHdr(): collection id = "+Short.toString(hdr.collectionId));
		Debug.getInstance().println("Rebuild.ValidateCollectionHdr(): signature = "+Long.toHexString(hdr.signature));
		Debug.getInstance().println("Rebuild.ValidateCollectionHdr(): name ='"+hdr.name+"'");
		Debug.getInstance().println("Rebuild.ValidateCollectionHdr(): next page = "+Long.toString(hdr.nextPageId));
		Debug.getInstance().println("Rebuild.ValidateCollectionHdr(): status = "+Byte.toString(hdr.status));
		
		// The buffer is released before the page-tree walk; the header object keeps the raised
		// link count until it is written back after the walk.
		hdr.linkCount++;
		buffer.unlock();
		
		logicalAddr.collectionId=hdr.collectionId;
		logicalAddr.collectionRootAllocationId=hdr.allocationRootAddr;
		
		// transactionId in logicalAddr was set by the transaction header above this branch, so a
		// mismatch means the collection sits under another transaction's tree.
		if(logicalAddr.transactionId!=hdr.transactionId){
			if(output!=null)
				output.println("Rebuild.ValidateCollectionHdr(): warning: logical address does not match tree path for collection #"+Long.toHexString(physicalAddr));
			isSane=false;
		}

		/* now verify allocation tree entry */
		long		addr=AllocationTable.getEntry(file, logicalAddr.transactionRootAllocationId, hdr.collectionId);
		if(addr!=physicalAddr){
			if(output!=null)
				output.println("Rebuild.ValidateCollectionHdr(): warning: allocation tree does not point to collection header #"+Long.toHexString(physicalAddr));
			isSane=false;
		}
		
		/* now validate allocation tree */
		try {
			// The kind switches to data pages, so the leaves of this collection's tree are handed
			// to validatePage.
			logicalAddr.kind=AllocationPageKind.PAGE_RELATED;
			if(!checkLinkByLevel(file,wr,logicalAddr,hdr.allocationRootAddr,-1,AllocationPageKind.PAGE_RELATED))
				isSane=false;
		} catch (EOFException e) {
		} catch (DatabaseException e) {}

		dump("</collection>");

		/* reload and write page */
		buffer=file.cache.getPages().get(file.validatedRef(physicalAddr), false);
		
		Debug.getInstance().println("Rebuild","rebuild()","saving collection header to #"+Long.toHexString(buffer.getID()));
		hdr.store(buffer.getReaderWriter());
		buffer.update(wr);
		
		return isSane;
	}

	/**
	 * Checks a data page reached from a page-related leaf. Its stored collection and transaction
	 * ids must match the path, and the collection's tree must map its page id back to
	 * physicalAddr. Only a page passing all three checks gets its link count raised and stored by
	 * this visit. On a false return the caller drops the leaf entry.
	 */
	private boolean validatePage(File file,WriteList wr,long physicalAddr,AllocationPosition logicalAddr) throws IOException, CachingException, FileAccessException, DatabaseException{
		boolean			isSane;
		org.dorterix.cache.Page buffer=null;

		isSane=true;
		
		try {
			buffer=file.cache.getPages().get(file.validatedRef(physicalAddr), false);
		} catch (AllocationTableFormatException e) {
			return false;
		}
		
		// Loads the page header fields from the buffer; the ids are compared with the path below.
		PageImpl		p=PageImpl.load(file,buffer.getReaderWriter());
		p.source=buffer;

		Debug.getInstance().println("Rebuild.ValidatePage(): Page details for #"+Long.toHexString(physicalAddr));
		Debug.getInstance().println("Rebuild.ValidatePage(): signature = "+Integer.toHexString(p.signature));
		Debug.getInstance().println("Rebuild.ValidatePage(): transaction id = "+Short.toString(p.transactionId));
		Debug.getInstance().println("Rebuild.ValidatePage(): collection id = "+Short.toString(p.collectionId));
		Debug.getInstance().println("Rebuild.ValidatePage(): page id = "+Long.toString(p.pageId));
		Debug.getInstance().println("Rebuild.ValidatePage(): status = "+Byte.toString(p.status));
		
		dump("<page id=\""+Long.toString(p.pageId)+"\" status=\""+Byte.toString(p.status)+"\" location=\""+Long.toHexString(physicalAddr)+"\" />");

		/* ping page */
		buffer.tryLock(LockType.EXCLUSIVE, true);
		
		// pageId is taken from the page itself, so the lookup below asks whether the tree maps the
		// page's own logical id to this address.
		logicalAddr.pageId=p.pageId;
		
		if( p.collectionId!=logicalAddr.collectionId){
			if(output!=null)
				output.println("Rebuild.ValidatePage(): warning: logical address does not match tree path - collection id mismatch, page #"+Long.toHexString(physicalAddr));
			isSane=false;
		}
		if( p.transactionId!=logicalAddr.transactionId){
			if(output!=null)
				output.println("Rebuild.ValidatePage(): warning: logical address does not match tree path - transaction id mismatch : expected="
			                   +Short.toString(logicalAddr.transactionId)
			                   +" , actual="
			                   +Short.toString(p.transactionId)
			                   +", page #"+Long.toHexString(physicalAddr));
			isSane=false;
		}
		
		/* find entry in allocation tree */
		Debug.getInstance().println("Rebuild.ValidatePage(): ping page from collection rooted at #"+Long.toHexString(logicalAddr.collectionRootAllocationId));
		long				location=AllocationTable.getEntry(file, logicalAddr.collectionRootAllocationId, logicalAddr.pageId);
		if(location!=physicalAddr){
			if(output!=null)
				output.println("Rebuild.ValidatePage(): warning: allocation tree does not point to page #"+Long.toHexString(physicalAddr));
			isSane=false;
		}

		if(isSane){
			p.linkCount++;
			// The page is written back only when validatedRef returns a non-zero value for its own
			// buffer id; otherwise the raised count stays in the object only.
			if(file.validatedRef(buffer.getID())!=0){
				Debug.getInstance().println("Rebuild","ValidatePage()","saving page to #"+Long.toHexString(buffer.getID()));
				p.store(file,buffer.getReaderWriter());
				buffer.update(wr);
			}
		}
		buffer.unlock();
		return isSane;
	}

	/**
	 * Walks the allocation page at addr and, by its level, either recurses into lower allocation
	 * pages or hands each used leaf entry to the validator chosen by logicalAddr.kind. Every entry
	 * whose check returns false or throws a database or EOF error is cleared with setUnused. The
	 * page is rewritten at the end so that removals and any kind or level corrections persist.
	 * level is -1 for a tree root, whose stored level is then adopted. Returns false when
	 * something below was removed or a non-root leaf is empty.
	 */
	private boolean checkLinkByLevel(File file,WriteList wr,AllocationPosition  logicalAddr,long addr,int level,AllocationPageKind expectedKind) throws IOException, CachingException, DatabaseException, FileAccessException{
		Debug.getInstance().println("Rebuild.CheckLinkByLevel(addr="+Long.toHexString(addr)+", level="+Integer.toString(level)+", kind="+expectedKind.toString()+")");
		boolean			isSane;
		org.dorterix.cache.Page 	tableBuffer=null;
		AllocationTable		table=null;
		
		/* check link to allocation page */
		isSane=true;
		
		try {
			/* read first allocation map page */
			tableBuffer=file.cache.getPages().get(file.validatedRef(addr), false);
			Debug.getInstance().println("Rebuild","checkLinkByLevel()","loading allocation page from #"+Long.toHexString(tableBuffer.getID()));
			table=AllocationTable.getForWriting(tableBuffer);
			tableBuffer.unlock();
		} catch (AllocationTableFormatException e) {
			// An unreadable reference ends this branch as not sane, so the parent clears its
			// pointer to it.
			e.printStackTrace(System.out);
			return false;
		}
		
		Debug.getInstance().println("Rebuild.CheckLinkByLevel(): allocation page details for #"+Long.toHexString(addr));
		Debug.getInstance().println("Rebuild.CheckLinkByLevel(): signature = "+Integer.toHexString(table.signature));
		Debug.getInstance().println("Rebuild.CheckLinkByLevel(): kind = "+table.kind);
		Debug.getInstance().println("Rebuild.CheckLinkByLevel(): level = "+table.level);
		Debug.getInstance().println("Rebuild.CheckLinkByLevel(): empty = "+Boolean.toString(table.isEmpty()));
	
		dump("<tree type=\""+table.kind.toString()+"\" level=\""+Short.toString(table.level)+"\" location=\""+Long.toHexString(addr)+"\" >");
		
		// A wrong kind is reported and overwritten with the kind the caller expects; this alone
		// does not make the page count as not sane.
		if(table.kind!=expectedKind){
			if(output!=null)
				output.println("Rebuild.CheckLinkByLevel(): warning: allocation table kind does not match.");
			table.kind=expectedKind;
		}
		
		boolean		onTop=false;
		
		// Example: a root stored at level 2 is called with -1, so level becomes 2 and onTop is
		// true. Its children are called with 1, and theirs with 0, and those are scanned as
		// leaves. A child whose stored level differs from what its parent implies is corrected
		// rather than rejected.
		if(level>=0){
			if(level!=table.level){
				if(output!=null)
					output.println("Rebuild.CheckLinkByLevel(): warning: level mismatch on allocation page #"+Long.toHexString(addr));
				table.level=(short)level;
			}
		}else{
			Debug.getInstance().println("Rebuild.CheckLinkByLevel(): on top");
			onTop=true;
			level=table.level;
		}

		/* mark page as being used */
		table.linkCount++;
	
		if(output!=null)
			output.println("Rebuild.CheckLinkByLevel(): table link count "+Integer.toString(table.linkCount));
		
		// Only the first visit descends. A page reached again through another pointer gets its
		// count raised and is rewritten, but its entries are not scanned again, so a loop in the
		// tree cannot recurse forever; validate() then reports the count above one.
		if(table.linkCount==1){
		
			if(level==0){
				if(table.isEmpty()){
					if(output!=null)
						output.println("Rebuild.CheckLinkByLevel(): table is empty");
					Debug.getInstance().println("Rebuild.CheckLinkByLevel(): sane: "+Boolean.toString(isSane));
					// An empty leaf is acceptable only as a tree root, such as the empty root of a
					// transaction or collection with no entries; an empty leaf lower down returns
					// false, so its parent clears the pointer to it.
					isSane=onTop;
					Debug.getInstance().println("Rebuild.CheckLinkByLevel(): sane set to : "+Boolean.toString(isSane));
				}
				/* scan leaf node */
				for(int i=0;i<AllocationTable.ALLOCATION_TABLE_SIZE;i++){
					if(!table.isUnused(i)){
						try {
							dump("<leaf pos=\""+Integer.toString(i)+"\">");
							// A mismatch between this table's kind and the kind the path expects
							// is only reported; the entry is still checked as logicalAddr.kind
							// says.
							if(table.kind!=logicalAddr.kind)
								if(output!=null)
									output.println("Rebuild.CheckLinkByLevel(): page type does not match. "+table.kind.toString()+"; expected "+logicalAddr.kind);
							
							// Each validator receives its own copy of the path, so ids it records
							// for one entry do not carry over to the next entry of the same leaf.
							if(logicalAddr.kind==AllocationPageKind.TRANSACTION_RELATED){
								/* check link to transaction header */
								if(!validateTransactionHdr(file,wr,table.lookupTable[i],logicalAddr.clone())){
									Debug.getInstance().println("Rebuild.CheckLinkByLevel(): invalid transaction header");
									isSane=false;
									// Clearing the entry unlinks the header, and everything below
									// it, from this leaf.
									table.setUnused(i);
								}
							}
							
							if(logicalAddr.kind==AllocationPageKind.COLLECTION_RELATED){
								/* check link to collection header page */
								if(!validateCollectionHdr(file,wr,table.lookupTable[i],logicalAddr.clone())){
									Debug.getInstance().println("Rebuild.CheckLinkByLevel(): invalid collection header");
									isSane=false;
									table.setUnused(i);
								}
								
							}
							
							if(logicalAddr.kind==AllocationPageKind.PAGE_RELATED){
								/* verify that the allocation table points to a valid page */
								Debug.getInstance().println("Rebuild.CheckLinkByLevel(): allocation table key: "+Long.toHexString(table.lookupTable[i]));
								// A page whose ids or tree mapping disagree is unlinked here; the
								// page itself is left as it is.
								if(!validatePage(file,wr,table.lookupTable[i],logicalAddr.clone())){
									/* invalid or corrupt page : delete entry */
									Debug.getInstance().println("Rebuild.CheckLinkByLevel(): invalid page");
									isSane=false;
									table.setUnused(i);
								}
							}
							dump("</leaf>");
						} catch (DatabaseException e) {
							if(output!=null){
								output.println(e.getMessage());
								output.println("Rebuild.CheckLinkByLevel(): removed invalid pointer (A) in allocation page #"+Long.toHexString(addr)+", entry number #"+Integer.toString(i));
							}
							// A database or EOF error while checking one entry clears that entry,
							// and the scan goes on with the next one; other exceptions propagate
							// out of the walk.
							table.setUnused(i);
							isSane=false;
						} catch (EOFException e){
							if(output!=null){
								output.println(e.getMessage());
								output.println("Rebuild.CheckLinkByLevel(): removed invalid pointer (B) in allocation page #"+Long.toHexString(addr)+", entry number #"+Integer.toString(i));
							}
							table.setUnused(i);
							isSane=false;
						}
					}
				}
			}else{
				for(int i=0;i<AllocationTable.ALLOCATION_TABLE_SIZE;i++){
					if(!table.isUnused(i)){
						try {
							dump("<subNode pos=\""+Integer.toString(i)+"\">");
							Debug.getInstance().println("Rebuild.CheckLinkByLevel(): now checking next level. table["+Integer.toString(i)+"]="+Long.toHexString(table.lookupTable[i]));
							// Inner nodes pass the path unchanged and expect the child one level
							// below this table's level, after any correction made above.
							if(!checkLinkByLevel(file,wr,logicalAddr,table.lookupTable[i],table.level-1,expectedKind)){
								isSane=false;
								table.setUnused(i);
							}
							dump("</subNode>");
						} catch (DatabaseException e) {
							if(output!=null){
								output.println(e.getMessage());
								output.println("Rebuild.CheckLinkByLevel(): removed invalid pointer (C) in allocation page #"+Long.toHexString(addr)+", entry number #"+Integer.toString(i));
							}
							table.setUnused(i);
							isSane=false;
						} catch (EOFException e){
							if(output!=null){
								output.println(e.getMessage());
								output.println("Rebuild.CheckLinkByLevel(): removed invalid pointer (D) in allocation page #"+Long.toHexString(addr)+", entry number #"+Integer.toString(i));
							}
							table.setUnused(i);
							isSane=false;
						}
					}
				}
			}
		}
	
		Debug.getInstance().println("AllocationTable.CheckLinkByLevel(): reload/rewrite page #"+Long.toHexString(addr)+" at level "+Integer.toString(table.level));
		// The page is fetched again under an exclusive lock. The in-memory table, with its raised
		// link count, cleared entries and corrected kind and level, is written back through the
		// shared write list.
		tableBuffer=file.cache.getPages().get(file.validatedRef(addr), false);
		tableBuffer.tryLock(LockType.EXCLUSIVE, true);
		Debug.getInstance().println("Rebuild","rebuild()","saving allocation page to #"+Long.toHexString(tableBuffer.getID()));
		table.store(file,tableBuffer.getReaderWriter());
		tableBuffer.update(wr);
		tableBuffer.unlock();
		
		dump("</tree>");
		
		return isSane;
	}
	/**
	 * Checks the file and returns whether it is consistent. It writes a zero link-count byte into
	 * every live page, walks the allocation tree from the database header so that each reached
	 * page raises its own count, and finally requires each live page to have a count of exactly
	 * one. Pages still carrying a recycled signature also make the result false. Entries found
	 * invalid during the walk are removed, so the call does write to the file.
	 */
	public boolean validate(){
		long		currentPage=0;
		long		writeCount=0;
		int			pageSize=myFile.cache.getPageSize();
		BufferReaderWriter		rw;
		org.dorterix.cache.Page 		p;
		
		// Addresses advance by the page size, so the scan starts at the second page; page 0 holds
		// the database header, which is read separately below. The loop ends when reading a page
		// throws EOFException.
		currentPage=pageSize;
		WriteList		wr=myFile.cache.getWriteList();
		
		dump("<xml version=\"1.0\">");
		
		boolean		ok=true;
		boolean		isSane=true;
		do{
			try {

				p=myFile.cache.getPages().get(currentPage,false);
				p.tryLock(LockType.SHARED, true);
				p.setUserInfo(null);
				
				rw=p.getReaderWriter();
				
				rw.setPosition(0);
				int signature=rw.readSignature();

				// These header fields are read only to be written back unchanged, with a zero
				// link-count byte placed right after the page id.
				short 	transactionId=rw.readInt16();
				short 	collectionId=rw.readInt16();
				long	pageId=rw.readInt64();
				byte	linkCount=0;

				/* allocation tree, header, standard and BLOB page signatures */
				if(signature==AllocationTable.TRANSACTION_RELATED |
				   signature==AllocationTable.COLLECTION_RELATED |
				   signature==AllocationTable.PAGE_RELATED |
				   signature==TransactionHeader.SIGNATURE |
				   signature==CollectionHeader.SIGNATURE |
				   signature==PageImpl.SIGNATURE |
				   signature==PageImpl.SIGNATURE_BLOB){

					p.unlock();
					p.tryLock(LockType.EXCLUSIVE, true);

					rw.setPosition(0);

					rw.writeSignature(signature);
					rw.writeInt16(transactionId);
					rw.writeInt16(collectionId);
					rw.writeInt64(pageId);
					rw.writeInt8(linkCount);

					Debug.getInstance().println("Rebuild.validate(): reset link count for #"+Long.toHexString(p.getID()));

					if(signature==AllocationTable.TRANSACTION_RELATED)
						Debug.getInstance().println("Rebuild.validate(): page type: transaction-related allocation tree");

					if(signature==AllocationTable.COLLECTION_RELATED)
						Debug.getInstance().println("Rebuild.validate(): page type: collection-related allocation tree");

					if(signature==AllocationTable.PAGE_RELATED)
						Debug.getInstance().println("Rebuild.validate(): page type: page-related allocation tree");

					if(signature==TransactionHeader.SIGNATURE)
						Debug.getInstance().println("Rebuild.validate(): page type: transaction header");

					if(signature==CollectionHeader.SIGNATURE)
						Debug.getInstance().println("Rebuild.validate(): page type: collection header");
					
					if(signature==PageImpl.SIGNATURE)
						Debug.getInstance().println("Rebuild.validate(): page type: standard page");
					
					if(signature==PageImpl.SIGNATURE_BLOB)
						Debug.getInstance().println("Rebuild.validate(): page type: BLOB page");
					
					Debug.getInstance().println("Rebuild.validate(): transaction = "+Short.toString(transactionId));
					Debug.getInstance().println("Rebuild.validate(): collection = "+Short.toString(collectionId));
					Debug.getInstance().println("Rebuild.validate(): logical page = "+Long.toString(pageId));
					
					p.update(wr);
					p.unlock();
					writeCount++;
				}else{
					p.unlock();
					/* signatures of pages marked during a rebuild */
					if(signature==AllocationTable.RECYCLED_TRANSACTION_RELATED |
					   signature==AllocationTable.RECYCLED_COLLECTION_RELATED |
					   signature==AllocationTable.RECYCLED_PAGE_RELATED |
					   signature==TransactionHeader.RECYCLED_SIGNATURE |
					   signature==CollectionHeader.RECYCLED_SIGNATURE ){
						// A page still marked as recycled means a rebuild did not reach its
						// cleanup scan, so the file is reported as not sane.
						isSane=false;
					}else{
						Debug.getInstance().println("Rebuild.validate(): signature is "+Long.toHexString(signature));
					}
				}
			} catch (EOFException e) {
				// EOFException is caught before IOException, its superclass, and is the normal end
				// of the scan. Other I/O errors mark the file not sane and the scan moves on to
				// the next page.
				Debug.getInstance().println("Rebuild.validate(): EOF exception");
				ok=false;
			} catch (IOException e) {
				e.printStackTrace(System.out);
				isSane=false;
			} catch (Exception e){
				e.printStackTrace(System.out);
			}
			currentPage+=pageSize;
		}while(ok);

		Debug.getInstance().println("Rebuild.validate(): sane: "+Boolean.toString(isSane));
		Debug.getInstance().println("Rebuild.validate(): now traverse tree structure");
		
		/* now traverse allocation tree */
		try {

			// The zeroed link counts are flushed before the walk starts.
			wr.sync();
			
			/* load database header page */
			org.dorterix.cache.Page 			headerBuffer=myFile.cache.getPages().get( 0L, true);
			Debug.getInstance().println("Rebuild","validate()","loading database header from #"+Long.toHexString(headerBuffer.getID()));
			DatabaseHeader		hdr=DatabaseHeader.getForReading(myFile,headerBuffer);
			headerBuffer.unlock();
			
			Debug.getInstance().println("Rebuild.validate(): loaded database header");
			
			Debug.getInstance().println("Rebuild.validate(): file version :"+Integer.toString(hdr.fileVersion));
			Debug.getInstance().println("Rebuild.validate(): last fullbackup done on version: "+Integer.toString(hdr.fullBackupVersion));
			Debug.getInstance().println("Rebuild.validate(): next transaction id: "+Integer.toString(hdr.nextTransactionId));
			Debug.getInstance().println("Rebuild.validate(): logical file size: "+Long.toString(hdr.logicalFileSize));

			// The walk starts from a fresh path with only the database root and the transaction
			// kind set; the ids and lower roots are filled in as it descends.
			AllocationPosition		logicalAddr=new AllocationPosition();
			logicalAddr.databaseRootId=hdr.rootAllocationMapId;
			logicalAddr.kind=AllocationPageKind.TRANSACTION_RELATED;

			dump("<root>");
			dump("<header nextChange=\""+Integer.toString(hdr.nextTransactionId)+"\" version=\""+Integer.toString(hdr.fileVersion)+"\" lastFullBackup=\""+Integer.toString(hdr.fullBackupVersion)+"\">");
			
			if(!checkLinkByLevel(myFile,wr,logicalAddr,hdr.rootAllocationMapId,-1,AllocationPageKind.TRANSACTION_RELATED))
				isSane=false;
			dump("</header>");
			dump("</root>");
		} catch (IOException e) {
			e.printStackTrace(System.out);
		} catch (DatabaseVersionException e) {
			e.printStackTrace(System.out);
			return true;
		} catch (FileAccessException e) {
			e.printStackTrace(System.out);
			return true;
		} catch (DatabaseException e) {
			e.printStackTrace(System.out);
			isSane=false;
		} catch (CachingException e) {
			e.printStackTrace(System.out);
			return true;
		}

		// The third scan compares the counts left by the walk. A count of 0 means no valid tree
		// path reached the page, and 2 or more means several entries point to it; both make the
		// result false.
		pageSize=myFile.cache.getPageSize();
		currentPage=pageSize;
		ok=true;
		do{
			try {
				p=myFile.cache.getPages().get(currentPage,false);
				p.tryLock(LockType.SHARED, true);

				rw=p.getReaderWriter();
				
				rw.setPosition(0);
				int signature=rw.readSignature();
				
				/* skip transaction id, collection id and page id */
				rw.readInt16();
				rw.readInt16();
				rw.readInt64();
				// The link-count byte follows the signature, the two 16-bit ids and the 64-bit
				// page id, at the same position the first scan zeroed.
				byte	linkCount=rw.readInt8();

				if(signature==AllocationTable.TRANSACTION_RELATED |
				   signature==AllocationTable.COLLECTION_RELATED |
				   signature==AllocationTable.PAGE_RELATED |
				   signature==TransactionHeader.SIGNATURE |
				   signature==CollectionHeader.SIGNATURE |
				   signature==PageImpl.SIGNATURE |
				   signature==PageImpl.SIGNATURE_BLOB ){
					
					if(linkCount!=1){
						if(output!=null)
							output.println("Rebuild.validate(): link count not correct: "+Byte.toString(linkCount)+" for page #"+Long.toHexString(currentPage)+"; signature = "+Integer.toHexString(signature));
						isSane=false;
					}
				}
				p.unlock();
			} catch (EOFException e) {
				Debug.getInstance().println("Rebuild.validate(): EOF exception");
				ok=false;
			} catch (IOException e) {
				e.printStackTrace(System.out);
				isSane=false;
			} catch (Exception e){
				e.printStackTrace(System.out);
			}
			currentPage+=pageSize;
		}while(ok);

		dump("</xml>");
		
		return isSane;
	}
	/**
	 * Rebuilds the allocation trees from the pages in up to three scans over every page after page
	 * 0. The first recodes each live allocation page and transaction or collection header to its
	 * recycled signature. The second builds a new transaction tree, registering every data page
	 * under the ids it stores and copying fields of recycled headers into new headers. Only if
	 * nothing failed and the database header now points at the new root does the third scan turn
	 * the recycled pages into free space; otherwise they stay, and validate() reports the file as
	 * not sane.
	 */
	public void rebuild(){
		
		long		currentPage=0;
		long		writeCount=0;

		int 		pageSize=myFile.cache.getPageSize();
		BufferReaderWriter		b;
		org.dorterix.cache.Page		p;

		
		currentPage=pageSize;
		WriteList		wr=myFile.cache.getWriteList();
		// Supplies the new pages for the rebuilt trees and headers; the second scan also registers
		// each recognised page with it through setUsed.
		PageProvider	newPage=new GenericPageProvider(myFile,wr);
		
		boolean		ok=true;
		boolean		isSane=true;
		
		/* first pass: mark header and allocation pages as being recovered */
		do{
			try {

				Debug.getInstance().println("Rebuild.rebuild(): reading page at #"+Long.toHexString(currentPage));
				p=myFile.cache.getPages().get(currentPage,false);
				p.tryLock(LockType.SHARED, true);
				
				b=p.getReaderWriter();
				
				b.setPosition(0);
				int signature=b.readSignature();

				// Only allocation pages and headers are recoded; data, BLOB and free pages keep
				// their signatures and are read as they are in the second scan.
				if(signature==AllocationTable.TRANSACTION_RELATED |
				   signature==AllocationTable.COLLECTION_RELATED |
				   signature==AllocationTable.PAGE_RELATED |
				   signature==TransactionHeader.SIGNATURE |
				   signature==CollectionHeader.SIGNATURE ){
				   
					if(signature==AllocationTable.TRANSACTION_RELATED)
						Debug.getInstance().println("Rebuild.rebuild(): page type: transaction-related allocation tree");

					if(signature==AllocationTable.COLLECTION_RELATED)
						Debug.getInstance().println("Rebuild.rebuild(): page type: collection-related allocation tree");

					if(signature==AllocationTable.PAGE_RELATED)
						Debug.getInstance().println("Rebuild.rebuild(): page type: page-related allocation tree");

					if(signature==TransactionHeader.SIGNATURE)
						Debug.getInstance().println("Rebuild.rebuild(): page type: transaction header");

					if(signature==CollectionHeader.SIGNATURE)
						Debug.getInstance().println("Rebuild.rebuild(): page type: collection header");
					
					if(signature==PageImpl.SIGNATURE)
						Debug.getInstance().println("Rebuild.rebuild(): page type: standard page");
					
					if(signature==PageImpl.SIGNATURE_BLOB)
						Debug.getInstance().println("Rebuild.rebuild(): page type: BLOB page");
					
					p.unlock();
					p.tryLock(LockType.EXCLUSIVE, true);

					// Each recoding goes through its own write list and is synced at once, so the
					// marks reach the file page by page before any new structure is written.
					WriteList		wr2=myFile.cache.getWriteList();
					
					/* replace the signature by its "being recovered" counterpart */
					b.setPosition(0);
					if(signature==AllocationTable.TRANSACTION_RELATED)
						b.writeSignature(AllocationTable.RECYCLED_TRANSACTION_RELATED);
					if(signature==AllocationTable.COLLECTION_RELATED)
						b.writeSignature(AllocationTable.RECYCLED_COLLECTION_RELATED);
					if(signature==AllocationTable.PAGE_RELATED)
						b.writeSignature(AllocationTable.RECYCLED_PAGE_RELATED);
					if(signature==TransactionHeader.SIGNATURE)
						b.writeSignature(TransactionHeader.RECYCLED_SIGNATURE);
					if(signature==CollectionHeader.SIGNATURE)
						b.writeSignature(CollectionHeader.RECYCLED_SIGNATURE);
					
					p.update(wr2);
					wr2.sync();
					
					writeCount++;
				}
				p.unlock();

			} catch (EOFException e) {
				// An I/O or read-only buffer error leaves that page unmarked and makes the rebuild
				// end before its cleanup scan.
				ok=false;
			} catch (IOException e) {
				isSane=false;
			} catch (ReadOnlyBufferException e) {
				isSane=false;
			}
			currentPage+=pageSize;
		}while(ok);

		/* second pass, to recreate allocation tables from page headers */
		currentPage=pageSize;
		ok=true;
		org.dorterix.cache.Page newRootBuffer=null;

		/* first, create a new allocation tree root */
		AllocationTable		newRoot=new AllocationTable(AllocationPageKind.TRANSACTION_RELATED);
		long rootId=0;
		
		try {
			/* create a root page */
			Debug.getInstance().println("Rebuild.rebuild(): create a new allocation tree root");
			// An empty transaction-related root is written first. Every transaction header found
			// or created below is added under rootId, which is taken from each addEntry call
			// because adding an entry can return a different root. If this root cannot be created,
			// the rebuild stops before the second scan with the first scan's marks left in place.
			newRootBuffer=newPage.newPage();
			newRootBuffer.tryLock(LockType.EXCLUSIVE, true);

			rootId=newRootBuffer.getID();
			
			Debug.getInstance().println("Rebuild","rebuild()","saving allocation page to #"+Long.toHexString(newRootBuffer.getID()));
			newRoot.store(myFile,newRootBuffer.getReaderWriter());
			newRootBuffer.update(wr);
			newRootBuffer.unlock();
		} catch (FileAccessException e) {
			return;
		} catch (IOException e) {
			return;
		} catch (CachingException e) {
			return;
		}
		
		do{
			try {
				p=myFile.cache.getPages().get(currentPage,false);
				p.tryLock(LockType.SHARED, true);
				
				b=p.getReaderWriter();
				b.setPosition(0);
				
				int signature=b.readSignature();
				short transactionId=b.readInt16();
				short collectionId=b.readInt16();
				// Every page is read through the common header layout of signature, transaction
				// id, collection id and logical page id; the ids are used only for pages whose
				// signature gives them meaning.
				long logicalPageId=b.readInt64();
				long physicalPageId=p.getID();

				boolean known=false;

				
				/* standard or BLOB page */
				if(signature==PageImpl.SIGNATURE |
				   signature==PageImpl.SIGNATURE_BLOB ){

					Debug.getInstance().println("Rebuild.rebuild(): found data page at "+Long.toHexString(physicalPageId));
					
					/* find allocation table entry (fill tree) */
					org.dorterix.cache.Page		transactionHeaderBuffer=null;
					TransactionHeader		transactionHdr=null;
					
					// Data page, first step: find this transaction's header in the new tree, or
					// create one with an empty collection root if no page of the transaction was
					// met yet. Example: the first data page of transaction 3 creates the header
					// and its root; a later page of transaction 3 finds that header through
					// rootId.
					long		transactionHeaderAddr=AllocationTable.getEntry(myFile, rootId, transactionId);
					if(transactionHeaderAddr==0){
						Debug.getInstance().println("Rebuild.rebuild(): now creating a new transaction header for #"+Short.toString(transactionId));
						transactionHeaderBuffer=newPage.newPage();
						transactionHeaderBuffer.tryLock(LockType.EXCLUSIVE, true);

						org.dorterix.cache.Page		transactionAllocationRootBuffer=newPage.newPage();
						transactionAllocationRootBuffer.tryLock(LockType.EXCLUSIVE, true);

						transactionHdr=new TransactionHeader();
						transactionHdr.transactionId=transactionId;
						AllocationTable		transactionAllocationRoot=new AllocationTable(AllocationPageKind.COLLECTION_RELATED);
						
						Debug.getInstance().println("Rebuild","rebuild()","saving allocation page to #"+Long.toHexString(transactionAllocationRootBuffer.getID()));
						transactionAllocationRoot.store(myFile,transactionAllocationRootBuffer.getReaderWriter());

						transactionHdr.allocationRootId=transactionAllocationRootBuffer.getID();

						Debug.getInstance().println("Rebuild","rebuild()","saving transaction header to #"+Long.toHexString(transactionHeaderBuffer.getID()));
						transactionHdr.store(myFile,transactionHeaderBuffer.getReaderWriter());
						
						transactionHeaderBuffer.update(wr);
						transactionAllocationRootBuffer.update(wr);
						transactionAllocationRootBuffer.unlock();
						
						rootId=AllocationTable.addEntry(myFile, wr, newPage, rootId, transactionId, transactionHeaderBuffer.getID(), AllocationPageKind.TRANSACTION_RELATED);
					}else{
						Debug.getInstance().println("Rebuild.rebuild(): got an existing transaction header #"+Short.toString(transactionId));
						transactionHeaderBuffer=myFile.cache.getPages().get(transactionHeaderAddr, false);
						transactionHeaderBuffer.tryLock(LockType.EXCLUSIVE, true);
						transactionHdr=TransactionHeader.load(myFile,transactionHeaderBuffer.getReaderWriter());
					}

					/* find collection table entry */
					org.dorterix.cache.Page		collectionHeaderBuffer=null;
					CollectionHeader		collectionHdr=null;
					
					// Second step: the same find-or-create under the transaction's collection
					// root; a new collection header records both ids and gets its own empty page
					// root.
					long		collectionHeaderAddr=AllocationTable.getEntry(myFile, transactionHdr.allocationRootId, collectionId);
					if(collectionHeaderAddr==0){
						Debug.getInstance().println("Rebuild.rebuild(): creating a new collection header for #"+Short.toString(collectionId));
						collectionHeaderBuffer=newPage.newPage();
						collectionHeaderBuffer.tryLock(LockType.EXCLUSIVE, true);

						org.dorterix.cache.Page		collectionAllocationRootBuffer=newPage.newPage();
						collectionAllocationRootBuffer.tryLock(LockType.EXCLUSIVE, true);
						
						collectionHdr=new CollectionHeader();
						collectionHdr.collectionId=collectionId;
						collectionHdr.transactionId=transactionId;
						AllocationTable		collectionAllocationRoot=new AllocationTable(AllocationPageKind.PAGE_RELATED);
						
						Debug.getInstance().println("Rebuild","rebuild()","saving allocation page to #"+Long.toHexString(collectionAllocationRootBuffer.getID()));
						collectionAllocationRoot.store(myFile,collectionAllocationRootBuffer.getReaderWriter());
						collectionHdr.allocationRootAddr=collectionAllocationRootBuffer.getID();

						Debug.getInstance().println("Rebuild","rebuild()","saving collection header to #"+Long.toHexString(collectionHeaderBuffer.getID()));
						collectionHdr.store(collectionHeaderBuffer.getReaderWriter());
						
						collectionHeaderBuffer.update(wr);
						collectionAllocationRootBuffer.update(wr);
						collectionAllocationRootBuffer.unlock();
						
						// The transaction header is stored further below, after the page entry is
						// added, so the collection root set here is written then.
						transactionHdr.allocationRootId=AllocationTable.addEntry(myFile, wr, newPage, transactionHdr.allocationRootId, collectionId, collectionHeaderBuffer.getID(), AllocationPageKind.COLLECTION_RELATED);
					}else{
						Debug.getInstance().println("Rebuild.rebuild(): found existing collection header for #"+Short.toString(collectionId));
						collectionHeaderBuffer=myFile.cache.getPages().get(collectionHeaderAddr, false);
						collectionHeaderBuffer.tryLock(LockType.EXCLUSIVE, true);
						collectionHdr=CollectionHeader.load(myFile,collectionHeaderBuffer.getReaderWriter());
					}
					
					/* find page entry */
					long		pageAddr=AllocationTable.getEntry(myFile, collectionHdr.allocationRootAddr, logicalPageId);
					// Two data pages claiming the same logical id in one collection: the one met
					// later in the scan receives the id returned by getIdAfter and has it written
					// into its own header, so the page and the tree agree and validate() finds the
					// mapping.
					if(pageAddr!=0){
						Debug.getInstance().println("Rebuild.rebuild(): logical id of the page already used "+Long.toString(logicalPageId)+". page relocated");
						
						logicalPageId=AllocationTable.getIdAfter(myFile, collectionHdr.allocationRootAddr, logicalPageId, true);

						p.tryLock(LockType.EXCLUSIVE, true);
						b=p.getReaderWriter();
						b.setPosition(0);
						
						b.writeSignature(signature);
						b.writeInt16(transactionId);
						b.writeInt16(collectionId);
						b.writeInt64(logicalPageId);
						
						p.update(wr);

						pageAddr=0;
					}
					
					if(pageAddr==0){
						Debug.getInstance().println("Rebuild.rebuild(): now adding page to the collection :"+Long.toString(logicalPageId));

						// The entry may give the collection a new page root, kept in its header.
						// Example for the next line: with nextPageId at 5, a page with logical id
						// 9 raises it to 10, while a page with id 2 leaves it at 5.
						collectionHdr.allocationRootAddr=AllocationTable.addEntry(myFile, wr, newPage, collectionHdr.allocationRootAddr, logicalPageId, physicalPageId, AllocationPageKind.PAGE_RELATED);
						// new pages of the collection take ids above the ones found
						collectionHdr.nextPageId=Math.max(collectionHdr.nextPageId, logicalPageId+1);
					}
					
					/* ping collection and transaction header entries */
					Debug.getInstance().println("Rebuild","rebuild()","saving collection header to #"+Long.toHexString(collectionHeaderBuffer.getID()));
					// Both headers are stored even when nothing was created, because addEntry may
					// have replaced the collection's page root or the transaction's collection
					// root.
					collectionHdr.store(collectionHeaderBuffer.getReaderWriter());
					collectionHeaderBuffer.update(wr);
					collectionHeaderBuffer.unlock();

					Debug.getInstance().println("Rebuild","rebuild()","saving transaction header to #"+Long.toHexString(transactionHeaderBuffer.getID()));
					transactionHdr.store(myFile,transactionHeaderBuffer.getReaderWriter());
					transactionHeaderBuffer.update(wr);
					transactionHeaderBuffer.unlock();

					writeCount++;
					known=true;
				}

				// Live allocation pages and headers are skipped here, as are recycled allocation
				// pages, since the new trees are built only from data pages and recycled headers.
				// Skipped pages still count as known and are registered as used below.
				if(signature==AllocationTable.TRANSACTION_RELATED |
				   signature==AllocationTable.COLLECTION_RELATED |
				   signature==AllocationTable.PAGE_RELATED |
				   signature==AllocationTable.RECYCLED_TRANSACTION_RELATED |
				   signature==AllocationTable.RECYCLED_COLLECTION_RELATED |
				   signature==AllocationTable.RECYCLED_PAGE_RELATED |
				   signature==TransactionHeader.SIGNATURE |
				   signature==CollectionHeader.SIGNATURE ){

					Debug.getInstance().println("Rebuild.rebuild(): header/allocation page ignored at #"+Long.toHexString(physicalPageId));
					known=true;
				}
				
				/* transaction header being recovered */
				if(signature==TransactionHeader.RECYCLED_SIGNATURE){

					// Recycled transaction header: its fields are copied into the header the new
					// tree holds for this transaction, which is created first if no data page of
					// the transaction came before it. Either order works, since whichever page
					// comes first creates the header and the other fills it in or uses it.
					Debug.getInstance().println("Rebuild.rebuild(): transaction header found at #"+Long.toHexString(physicalPageId));

					org.dorterix.cache.Page			targetTrsHeaderBuffer=null;
					TransactionHeader		targetTrsHeader=null;

					long transactionAddr=AllocationTable.getEntry(myFile, rootId, transactionId);
					
					if(transactionAddr==0){
						Debug.getInstance().println("Rebuild.rebuild(): now creating a copy of the header");
						
						targetTrsHeaderBuffer=newPage.newPage();

						Debug.getInstance().println("Rebuild.rebuild(): now got a new page #"+Long.toHexString(targetTrsHeaderBuffer.getID()));
						targetTrsHeaderBuffer.tryLock(LockType.EXCLUSIVE, true);
						Debug.getInstance().println("Rebuild.rebuild(): transaction header buffer locked");

						rootId=AllocationTable.addEntry(myFile, wr, newPage, rootId, transactionId, targetTrsHeaderBuffer.getID(), AllocationPageKind.TRANSACTION_RELATED);
						targetTrsHeader=new TransactionHeader();
					}else{
						Debug.getInstance().println("Rebuild.rebuild(): copy of the header already exists");
						targetTrsHeaderBuffer=myFile.cache.getPages().get(transactionAddr, false);

						Debug.getInstance().println("Rebuild","rebuild()","loading transaction header from #"+Long.toHexString(targetTrsHeaderBuffer.getID()));
						targetTrsHeader=TransactionHeader.getForWriting(myFile,targetTrsHeaderBuffer);
					}
					
					Debug.getInstance().println("Rebuild.rebuild(): now validating / copy transaction header fields");
					Debug.getInstance().println("Rebuild","rebuild()","loading transaction header from #"+Long.toHexString(p.getID()));
					TransactionHeader		sourceTrsHeader=TransactionHeader.getForReading(myFile,p);
	
					targetTrsHeader.transactionId=transactionId;

					if(sourceTrsHeader.status==TransactionHeader.TRANSACTION_OPEN |
					   sourceTrsHeader.status==TransactionHeader.TRANSACTION_CLOSED |
					   sourceTrsHeader.status==TransactionHeader.TRANSACTION_CANCELED |
					   sourceTrsHeader.status==TransactionHeader.TRANSACTION_COLLECT |
					   sourceTrsHeader.status==TransactionHeader.TRANSACTION_DELETED |
					   sourceTrsHeader.status==TransactionHeader.TRANSACTION_RECYCLABLE 	){

						// Transaction 0 is always forced to open, whatever status the source
						// had.
						if(transactionId!=0)
							targetTrsHeader.status=sourceTrsHeader.status;
						else
							targetTrsHeader.status=TransactionHeader.TRANSACTION_OPEN;
					}else{
						/* invalid state => set to canceled */
						targetTrsHeader.status=TransactionHeader.TRANSACTION_CANCELED;
						if(output!=null){
							output.println("Rebuild.rebuild(): transaction #"+Integer.toString(transactionId)+" has invalid state and will be canceled");
						}
					}
					
					/* force allocation tree */
					if(targetTrsHeader.allocationRootId==0){
						// A header created just above has no allocation root yet, so an empty
						// collection-related root is attached; a header created earlier for a data
						// page already has one.
						Debug.getInstance().println("Rebuild.rebuild(): adding root of allocation tree to the transaction header");
						AllocationTable		allocationRoot=new AllocationTable(AllocationPageKind.COLLECTION_RELATED);
						org.dorterix.cache.Page		allocationRootBuffer=newPage.newPage();
						allocationRootBuffer.tryLock(LockType.EXCLUSIVE, true);
						targetTrsHeader.allocationRootId=allocationRootBuffer.getID();
						Debug.getInstance().println("Rebuild","rebuild()","saving allocation page to #"+Long.toHexString(allocationRootBuffer.getID()));
						allocationRoot.store(myFile,allocationRootBuffer.getReaderWriter());
						allocationRootBuffer.unlock();
						allocationRootBuffer.update(wr);
					}
					
					// Only the status, closed id and next collection id come from the old header;
					// the allocation root always belongs to the new tree.
					targetTrsHeader.closedTransactionId=sourceTrsHeader.closedTransactionId;
					targetTrsHeader.nextCollectionId=sourceTrsHeader.nextCollectionId;
					
					Debug.getInstance().println("Rebuild","rebuild()","saving transaction header to #"+Long.toHexString(targetTrsHeaderBuffer.getID()));
					targetTrsHeader.store(myFile,targetTrsHeaderBuffer.getReaderWriter());
					
					targetTrsHeaderBuffer.unlock();
					targetTrsHeaderBuffer.update(wr);
					
					known=true;
				}

				/* collection header being recovered */
				if(signature==CollectionHeader.RECYCLED_SIGNATURE){
					Debug.getInstance().println("Rebuild.rebuild(): collection header found at "+Long.toHexString(physicalPageId));

					// Recycled collection header: the owning transaction header is found or
					// created first, so that the copy can be linked under that transaction's
					// collection root.
					long transactionAddr=AllocationTable.getEntry(myFile, rootId, transactionId);

					org.dorterix.cache.Page 				trsHeaderBuffer=null;
					TransactionHeader			trsHeader=null;
					
					if(transactionAddr==0){
						/* re-create allocation tree path */
						Debug.getInstance().println("Rebuild.rebuild(): need to first create a blank transaction header + collection root");
						
						AllocationTable		collRoot=new AllocationTable(AllocationPageKind.COLLECTION_RELATED);
						org.dorterix.cache.Page 	collRootBuffer=newPage.newPage();
						collRootBuffer.tryLock(LockType.EXCLUSIVE, true);
						trsHeaderBuffer=newPage.newPage();
						trsHeaderBuffer.tryLock(LockType.EXCLUSIVE, true);
						trsHeader=new TransactionHeader();
						trsHeader.transactionId=transactionId;
						collRoot.store(myFile,collRootBuffer.getReaderWriter());
						collRootBuffer.unlock();
						collRootBuffer.update(wr);
						trsHeader.allocationRootId=collRootBuffer.getID();
						trsHeader.store(myFile,trsHeaderBuffer.getReaderWriter());
						trsHeaderBuffer.unlock();
						trsHeaderBuffer.update(wr);

						rootId=AllocationTable.addEntry(myFile, wr, newPage, rootId, transactionId, trsHeaderBuffer.getID(), AllocationPageKind.TRANSACTION_RELATED);
					}else{
						Debug.getInstance().println("Rebuild.rebuild(): related transaction header already exists");
						/* transaction header exists, now need to get link to collection */
						trsHeaderBuffer=myFile.cache.getPages().get(transactionAddr, false);
						Debug.getInstance().println("Rebuild","rebuild()","loading transaction header from #"+Long.toHexString(trsHeaderBuffer.getID()));
						trsHeader=TransactionHeader.getForReading(myFile,trsHeaderBuffer);
						trsHeaderBuffer.unlock();
					}

					long		collectionAddr=AllocationTable.getEntry(myFile, trsHeader.allocationRootId, collectionId);

					Debug.getInstance().println("Rebuild","rebuild()","loading collection header from #"+Long.toHexString(p.getID()));
					CollectionHeader		sourceCollHdr=CollectionHeader.getForReading(myFile,p);

					CollectionHeader		targetCollHdr=null;
					org.dorterix.cache.Page  	targetCollHdrBuffer=null;
					
					// The transaction header is stored right after the copy is linked, so the
					// collection root it holds in the file stays current.
					if(collectionAddr==0){
						Debug.getInstance().println("Rebuild.rebuild(): now creating copy of the collection header");

						targetCollHdrBuffer=newPage.newPage();
						targetCollHdrBuffer.tryLock(LockType.EXCLUSIVE, true);
						targetCollHdr=new CollectionHeader();
							
						// The collection root may grow, and the transaction header keeps the new one.
						trsHeader.allocationRootId	= 
							AllocationTable.addEntry(myFile, wr, newPage, trsHeader.allocationRootId
													, collectionId, targetCollHdrBuffer.getID(), AllocationPageKind.COLLECTION_RELATED);
						trsHeaderBuffer.tryLock(LockType.EXCLUSIVE, true);
						trsHeader.store(myFile,trsHeaderBuffer.getReaderWriter());
						trsHeaderBuffer.unlock();
						trsHeaderBuffer.update(wr);
						
					}else{
						Debug.getInstance().println("Rebuild.rebuild(): copy of the collection header already exists");
						targetCollHdrBuffer=myFile.cache.getPages().get(collectionAddr, false);
						Debug.getInstance().println("Rebuild","rebuild()","loading collection header from #"+Long.toHexString(targetCollHdrBuffer.getID()));
						targetCollHdr=CollectionHeader.getForWriting(myFile,targetCollHdrBuffer);
					}

					Debug.getInstance().println("Rebuild.rebuild(): now validate / copy header fields");
					// Name, status and next page id come from the old header, and the ids from the
					// page header. The old allocation root is not copied, so pages are reached
					// only through the new tree built from data pages.
					targetCollHdr.name=sourceCollHdr.name;
					targetCollHdr.collectionId=collectionId;
					targetCollHdr.transactionId=transactionId;
					targetCollHdr.nextPageId=sourceCollHdr.nextPageId;
					targetCollHdr.status=sourceCollHdr.status;

					// A copy created just above has no page root yet and gets an empty one; a copy
					// created earlier for a data page keeps the root that already holds its pages.
					if(targetCollHdr.allocationRootAddr==0){
						org.dorterix.cache.Page allocationRootBuffer=newPage.newPage();
						AllocationTable		allocationRoot=new AllocationTable(AllocationPageKind.PAGE_RELATED);
						Debug.getInstance().println("Rebuild","rebuild()","saving allocation page to #"+Long.toHexString(allocationRootBuffer.getID()));
						allocationRoot.store(myFile,allocationRootBuffer.getReaderWriter());
						allocationRootBuffer.update(wr);
						targetCollHdr.allocationRootAddr=allocationRootBuffer.getID();
					}
					
					Debug.getInstance().println("Rebuild","rebuild()","saving collection header to #"+Long.toHexString(targetCollHdrBuffer.getID()));
					targetCollHdr.store(targetCollHdrBuffer.getReaderWriter());
					targetCollHdrBuffer.unlock();
					targetCollHdrBuffer.update(wr);
					
					known=true;
				}
				
				/* free page table */
				if(signature==FreePageTable.SIGNATURE){
					// Free page tables and free pages are left as they are but still count as
					// known.
					Debug.getInstance().println("Rebuild.rebuild(): free page table found and ignored at #"+Long.toHexString(physicalPageId));
					known=true;
				}
				/* free space */
				if(signature==PageImpl.SIGNATURE_FREE){
					Debug.getInstance().println("Rebuild.rebuild(): free space found and ignored at #"+Long.toHexString(physicalPageId));
					known=true;
				}
			
				// Every recognised page, free ones included, is passed to setUsed. Unrecognised
				// pages are only reported, as unknown below myFile.logicalFileSize and as
				// pre-allocated at or above it.
				if(known){
					Debug.getInstance().println("Rebuild.rebuild(): now set page as being used");
					newPage.setUsed(p.getID());
				}else if(currentPage<myFile.logicalFileSize){
					if(output!=null)
						output.println("Rebuild.rebuild(): an unknown page '"+Long.toHexString(signature)+"' have been found at #"+Long.toHexString(currentPage));
				}else{
					if(output!=null)
						output.println("Rebuild.rebuild(): pre-allocated page have been found at #"+Long.toHexString(currentPage));
				}
				p.unlock();
				
			} catch (DatabaseVersionException e) {
				// the scan goes on, and the marked originals are kept
				e.printStackTrace(System.out);
				isSane=false;
			} catch (DatabaseException e) {
				// Database, I/O and caching errors mark the rebuild as failed but let the scan
				// continue; EOFException ends it, and any other exception is only printed.
				e.printStackTrace(System.out);
				isSane=false;
			} catch (EOFException e) {
				ok=false;
			} catch (IOException e) {
				e.printStackTrace(System.out);
				isSane=false;
			} catch (CachingException e) {
				e.printStackTrace(System.out);
				isSane=false;
		    } catch (Exception e){
				e.printStackTrace(System.out);
			}
			
			currentPage+=pageSize;
			
		}while(ok);

		
		try {
			Debug.getInstance().println("Rebuild.rebuild(): sync()");
			// All new trees and headers are flushed before page 0 is rewritten to point at them.
			wr.sync();
		} catch (IOException e) {
			e.printStackTrace(System.out);
			isSane=false;
		}
		
		/* rewrite header */
		Debug.getInstance().println("Rebuild.rebuild(): now update database header");
		wr=myFile.cache.getWriteList();
		org.dorterix.cache.Page				rootBuffer=null;
		DatabaseHeader		root=null;
		try {
			// Page 0 is fetched and locked for writing. A header whose load throws a
			// DatabaseException that is not caught as a DatabaseVersionException may be replaced
			// below by a fresh one.
			rootBuffer=myFile.cache.getPages().get(0L, true);
			rootBuffer.tryLock(LockType.EXCLUSIVE);
			root=DatabaseHeader.load(myFile,rootBuffer.getReaderWriter());
		} catch (DatabaseVersionException e) {
			e.printStackTrace(System.out);
		} catch (DatabaseException e) {
			e.printStackTrace(System.out);
			// A fresh header is built only if the first pass marked at least one page and page 0
			// was obtained. If load() fails in any other way, root stays null.
			if(writeCount!=0 && rootBuffer!=null){
				Debug.getInstance().println("Rebuild.rebuild(): database header corrupted. new header generated");
				root=new DatabaseHeader(myFile.cache.getPageSize());
			}
		} catch (IOException e) {
			e.printStackTrace(System.out);
		}
		if(root==null){
			// without its header the new tree is out of reach, so the marked originals are kept
			isSane=false;
			if(rootBuffer!=null)
				rootBuffer.unlock();
		}else{
			// The header records whether the rebuild has succeeded so far, and its allocation map
			// root is replaced by the root of the new transaction tree.
			root.isSane=isSane;
			root.rootAllocationMapId=rootId;
			try {
				Debug.getInstance().println("Rebuild","rebuild()","saving database header to #"+Long.toHexString(rootBuffer.getID()));
				root.store(myFile, rootBuffer.getReaderWriter());
				rootBuffer.setUserInfo(root);
				rootBuffer.unlock();
				rootBuffer.update(wr);
				wr.sync();
			} catch (IOException e) {
				e.printStackTrace(System.out);
			} catch (CachingException e) {
				e.printStackTrace(System.out);
			}
		}
		
		
		wr=myFile.cache.getWriteList();
		
		// Any failure so far stops the rebuild here, before the cleanup scan, so validate() still
		// finds the recycled pages.
		if(!isSane){
			Debug.getInstance().println("Rebuild.rebuild(): recovery failed. file remain insane.");
			return;
		}else{
			Debug.getInstance().println("Rebuild.rebuild(): file structure sane. now cleaning recovered headers");
		}
	
		/* clean allocation tables and headers */
		currentPage=pageSize;
		// Cleanup scan: each page still carrying a recycled signature is overwritten with the
		// free-space signature and passed to the provider's deletePage.
		ok=true;
		// A fresh provider on the write list fetched after the header sync.
		PageProvider provider=new GenericPageProvider(myFile,wr);
		do{
			try{
				Debug.getInstance().println("Rebuild.rebuild(): reading page at #"+Long.toHexString(currentPage));
				p=myFile.cache.getPages().get(currentPage,false);
				p.tryLock(LockType.SHARED, true);
				
				b=p.getReaderWriter();
				b.setPosition(0);
				int signature=b.readSignature();
				// The shared lock is released right after the signature is read; an exclusive lock
				// is taken only for pages that will be freed.
				p.unlock();

				if(signature==AllocationTable.RECYCLED_TRANSACTION_RELATED |
				   signature==AllocationTable.RECYCLED_COLLECTION_RELATED |
				   signature==AllocationTable.RECYCLED_PAGE_RELATED |
				   signature==TransactionHeader.RECYCLED_SIGNATURE |
				   signature==CollectionHeader.RECYCLED_SIGNATURE ){
					Debug.getInstance().println("Rebuild.rebuild(): delete page #"+Long.toHexString(p.getID())+"; signature = "+Long.toHexString(signature));
					p.tryLock(LockType.EXCLUSIVE, true);
					b.setPosition(0);
					/* mark as free space */
					b.writeInt32(PageImpl.SIGNATURE_FREE);
					p.update(wr);
					p.unlock();
					provider.deletePage(p);
				}
			} catch (DatabaseException e) {
				// An error on one page is printed and the scan goes on; only EOFException ends it.
				e.printStackTrace(System.out);
			} catch (EOFException e) {
				ok=false;
			} catch (IOException e) {
				e.printStackTrace(System.out);
			} catch (CachingException e) {
				e.printStackTrace(System.out);
			}
			currentPage+=pageSize;
		}while(ok);
		
		Debug.getInstance().println("Rebuild.rebuild(): rebuild complete");
	}

}
