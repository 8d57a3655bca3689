package org.dorterix.file.low;

import java.io.IOException;
import java.util.ArrayList;

import org.dorterix.Debug;
import org.dorterix.cache.CachingException;
import org.dorterix.cache.LockList;
import org.dorterix.cache.LockType;
import org.dorterix.cache.WriteList;
import org.dorterix.file.DatabaseException;
import org.dorterix.file.FileAccessException;
import org.dorterix.file.FileOperationException;
import org.dorterix.file.LockTimeoutException;
import org.dorterix.file.ValidationFailureException;

public class TransactedOp
{
protected TransactedOp()
{}
protected WriteList backEndWriteList;
protected WriteList frontEndWriteList;
protected File file;
protected short frontEndTransactionId;
protected short backEndTransactionId;
protected short frontEndLastVersionId;
protected long frontEndTransactionAddr;
protected long backEndTransactionAddr;
protected TransactionMode mode;
protected boolean isOpen=false;
protected long permanentDataAddr;
protected LockList frontEndLockList;
public ValidationProvider validator=null;
/**
 * Returns 0 when no front-end transaction is open; real ids are never 0.
 */
public int getTransactionId()
{
if(isOpen)
	return frontEndTransactionId;
return(0);
}
public short createCollection(boolean temporary) throws FileAccessException,
	TransactionFailureException,DatabaseException
{
return createCollection(temporary,(short)0);
}

//if collectionId is not equal to 0, then
//this import mode is on, do not incr next
//collection id in transaction header
protected short createCollection(boolean temporary,
	short collectionId) throws FileAccessException,
	TransactionFailureException, DatabaseException
{
short result=0;
WriteList wr=null;
long headerAddr=0;
short transactionId=0;
if(temporary)
	{
	
	// creating a collection on the back end transactions
	// header (ie a temporary colleciton)
	headerAddr=backEndTransactionAddr;
	transactionId=backEndTransactionId;
	wr=backEndWriteList;
	Debug.getInstance().println("TransactedOp.createCollection(): creating collection on backend transaction");
	Debug.getInstance().println("TransactedOp.createCollection(): header at #"+Long.toHexString(headerAddr));
	Debug.getInstance().println("TransactedOp.createCollection(): transaction id is #"+Short.toString(transactionId));
	if(wr==null)
		{
		Debug.getInstance().println("TransactedOp.createCollection(): writelist is null");
		}
	else
		{
		Debug.getInstance().println("TransactedOp.createCollection(): writelist is not null");
		}
	}
else
	{
	
	// creating a collection on the front end
	// transactions header  (ie a 'normal' collection)
        if(!isOpen)
                begin();
	headerAddr=frontEndTransactionAddr;
	transactionId=frontEndTransactionId;
	wr=frontEndWriteList;
	Debug.getInstance().println("TransactedOp.createCollection(): creating collection on frontend transaction");
	Debug.getInstance().println("TransactedOp.createCollection(): header at #"+Long.toHexString(headerAddr));
	Debug.getInstance().println("TransactedOp.createCollection(): transaction id is #"+Short.toString(transactionId));
	if(wr==null)
		{
		Debug.getInstance().println("TransactedOp.createCollection(): writelist is null");
		}
	else
		{
		Debug.getInstance().println("TransactedOp.createCollection(): writelist is not null");
		}
	
	
	}

// other operations are the same, no matter
// the type of collection being created

// get information from transaction header
org.dorterix.cache.Page hdrBuffer;
TransactionHeader hdr; 

try
	{
	hdrBuffer=file.cache.getPages().get(file.validatedRef(headerAddr),false);
	hdr=TransactionHeader.getForWriting(file, hdrBuffer);
	
	// if a new collection id is needed, get the next
	// available value
	if(collectionId==0)
	{
	// ids of permanent collections are counted in the permanent data header,
	// so that they stay unique across transactions and after a reopen; 0 is
	// never given, as it asks for a new id
	org.dorterix.cache.Page idBuffer=hdrBuffer;
	TransactionHeader idHdr=hdr;
	WriteList idWr=wr;
	if(!temporary)
		{
		idBuffer=file.cache.getPages().get(file.validatedRef(permanentDataAddr),false);
		idHdr=TransactionHeader.getForWriting(file, idBuffer);
		idWr=file.cache.getWriteList();
		}
	CycledId nextId=new CycledId(idHdr.nextCollectionId);
	nextId.excludeZero=true;
	if(nextId.id==0)
		nextId.getNext();
	result=nextId.id;
	idHdr.nextCollectionId=nextId.getNext();
	// and set update the transaction record to increment
	// the next collection id
	idHdr.store(file,idBuffer.getReaderWriter());
	// A temporary collection's id goes into the back end transaction's write list; the permanent
	// counter is written at once, whatever becomes of this transaction.
	idBuffer.update(idWr);
	if(!temporary)
		{
		idBuffer.unlock();
		idWr.sync();
		}
	}
	else // we're importing an already existing collection
		result=collectionId;
	hdrBuffer.unlock();
	
	}
catch (IOException e)
	{
	throw new FileAccessException(e);
	}
catch (CachingException e)
	{
	throw new FileAccessException(e);
	
	}
// create & store the page just allocated
CollectionHeader collection=
	new CollectionHeader();
org.dorterix.cache.Page collBuffer=null;
org.dorterix.cache.Page allocationBuffer=null;
try
{
	PageProvider newPage=
		new GenericPageProvider(file,wr);
		collBuffer=newPage.newPage();
	
		Debug.getInstance().println("TransactedOp.createCollection(): new page addr is #"+Long.toHexString(collBuffer.getID()));
		collBuffer.tryLock(LockType.EXCLUSIVE);
	collection.collectionId=result;
	collection.transactionId=transactionId;
	// now adds the newly create page
	// to the allocation table
	long newRoot=AllocationTable.
		addEntry(file, wr, newPage,
		hdr.allocationRootId,result,
		collBuffer.getID(),AllocationPageKind.COLLECTION_RELATED );
	// Adding an entry can split the allocation tree and give it a new root. The transaction header
	// must then be relocked and rewritten, or the collection would be unreachable.
	if(newRoot!=hdr.allocationRootId)
		{
		hdrBuffer.tryLock(LockType.EXCLUSIVE, true);
		hdr.allocationRootId=newRoot;
		hdr.store(file,hdrBuffer.getReaderWriter());
		hdrBuffer.update(wr);
		hdrBuffer.unlock();
        }
		// now creates an allocation root in this page
		allocationBuffer=newPage.newPage();
		Debug.getInstance().println("TransactedOp.createCollection(): new collection allocation root at #"+Long.toHexString(allocationBuffer.getID()));
	}
catch(IOException e)
{
throw new FileAccessException(e);
}
catch(CachingException e)
{
// allocation failed: roll the transaction back
this.rollback();
throw new TransactionFailureException ("allocate_createColl");
}
// and updates the page header
try
	{
	allocationBuffer.tryLock(LockType.EXCLUSIVE);
	AllocationTable allocation=new AllocationTable(AllocationPageKind.PAGE_RELATED);
	allocation.store(file,allocationBuffer.getReaderWriter());
	allocationBuffer.update(wr);
	allocationBuffer.unlock();
	
	// The collection header is stored only after its allocation root exists, so its stored root
	// address is never zero.
	collection.allocationRootAddr=allocationBuffer.getID();
	collection.store(collBuffer.getReaderWriter());
	collBuffer.update(wr);
	collBuffer.unlock();
	
	}
catch(CachingException e)
	{
	// see above
	this.rollback();
	throw new TransactionFailureException("allocate_createColl");
	}
return result;
}


/**
 * Deletion only marks the collection header deleted. Pages are left in place and the recycle
 * thread is woken to reclaim them later.
 */
public void deleteCollection(short collectionId, boolean temporary)
	throws FileAccessException, DatabaseException,
	TransactionFailureException
{
if(temporary)
	{
	try
		{
		// open the back end transaction header
		org.dorterix.cache.Page trsHeader=file.cache.getPages().get(backEndTransactionAddr,false);
		TransactionHeader transaction=TransactionHeader.getForReading(file,trsHeader);
		long pageAddr=AllocationTable.getEntry(file, transaction.allocationRootId, collectionId);
		trsHeader.unlock();
		// An id with no allocation entry is ignored silently. The temporary branch returns early
		// and does not wake the recycle thread.
		if(pageAddr!=0)
			{
			// non 0 value : then the collection is
			// allocated at pageAddr
			// now set collection status to mark as deleted
			org.dorterix.cache.Page collBuffer=file.cache.getPages().get(pageAddr,false);
			CollectionHeader collection=CollectionHeader.getForWriting(file, collBuffer);
			collection.status=CollectionHeader.COLLECTION_DELETED;
			collection.store(collBuffer.getReaderWriter());
			collBuffer.update(backEndWriteList);			
			collBuffer.unlock();
			return;
			}
		}
	catch(IOException e)
		{
		throw new FileAccessException(e);
		}
	catch(CachingException e)
		{
		throw new FileAccessException(e);
		}
	}
else
	{
	try
		{
        if(!isOpen)
                begin();
		// open the front end transaction header
		org.dorterix.cache.Page trsHeader=file.cache.getPages().get(frontEndTransactionAddr,false);
		TransactionHeader transaction=TransactionHeader.getForReading(file,trsHeader);
		trsHeader.unlock();
		long pageAddr=AllocationTable.getEntry(file, transaction.allocationRootId, collectionId);
		// a collection not yet touched by this transaction gets a shadow copy, to be marked
		if(pageAddr==0)
			{
			createCollection(false, collectionId);
			pageAddr=AllocationTable.getEntry(file, transaction.allocationRootId, collectionId);
			}
		if(pageAddr!=0)
			{
			// opens the collection header
			org.dorterix.cache.Page collBuffer=file.cache.getPages().get(pageAddr,false);
			// get the collection header
			CollectionHeader collection=
			CollectionHeader.getForWriting(file, collBuffer);
			// mark the collection as being deleted
			collection.status=CollectionHeader.COLLECTION_DELETED;
			collection.store(collBuffer.getReaderWriter());
			// update, then unlock the collection
			collBuffer.update(frontEndWriteList);			
			collBuffer.unlock();
			}
		
		}
	catch(CachingException e)
		{
		throw new FileAccessException(e);
		}
	catch(IOException e)
		{
		throw new FileAccessException(e);
		}
	}
if(file.recycle!=null)
	{
	synchronized (file.recycle)
		{
		file.recycle.notify();
		}
	}
}
/**
 * Returns null when the collection does not exist in the chosen scope. Otherwise returns a page
 * with the next page id of the target collection.
 */
public Page createPage(short collectionId, boolean temporary,boolean isLob)
	throws FileAccessException, DatabaseException,
	TransactionFailureException
{
Debug.getInstance().println("TransactedOp.createPage() started");
// complexity: comes from the use of shadow
// paging for transactions.
// whenever writing to an exising page or colelction
// that has not already been modified
// a shadow page or collection must be created
// in the front end transaction
org.dorterix.cache.Page sourceCollectionBuffer=null;
CollectionHeader sourceCollection=null;
org.dorterix.cache.Page targetCollectionBuffer=null;
CollectionHeader targetCollection=null;
WriteList wr=null;
long newPageId=0;
short targetTransaction=0;
long collectionAddr=0;
if(temporary)
	{
	// using the backend transaction
	try
		{
		// opens up the back end transaction header
		org.dorterix.cache.Page backEndHeader=file.cache.getPages().get(file.validatedRef(backEndTransactionAddr),false);
		TransactionHeader backEndTransaction=TransactionHeader.getForReading(file, backEndHeader);
		wr=backEndWriteList;
		targetTransaction=backEndTransactionId;
		// retrieves the collection address
		collectionAddr=AllocationTable.getEntry(file,backEndTransaction.allocationRootId,collectionId);
		backEndHeader.unlock();
		if(collectionAddr!=0)
			{
			// collection header exists
				sourceCollectionBuffer=file.cache.getPages().get(file.validatedRef(collectionAddr),false);
				sourceCollection=CollectionHeader.getForWriting(file, sourceCollectionBuffer);
				// update the value for next page id in collection
				newPageId=sourceCollection.nextPageId;
				sourceCollection.nextPageId=sourceCollection.nextPageId+1;
				sourceCollection.store(sourceCollectionBuffer.getReaderWriter());
				sourceCollectionBuffer.update(wr);
				sourceCollectionBuffer.unlock();
				targetCollectionBuffer=sourceCollectionBuffer;
				targetCollection=sourceCollection;
			}
		
		}
	catch(IOException e)
		{
		throw new FileAccessException(e);
		}
	
	catch(CachingException e)
		{
		throw new FileAccessException(e);
	
		}
	}
else
	{
	org.dorterix.cache.Page frontEndHeader;
	TransactionHeader frontEndTransaction;
	//to create a normal page,
	// we need to use the
	// front end transaction
	try
		{
        if(!isOpen)
                begin();
		// see if the collection already exists
		org.dorterix.cache.Page permanentHeader=file.cache.getPages().get(file.validatedRef(permanentDataAddr),false);
		TransactionHeader permanentTransaction=TransactionHeader.getForReading(file, permanentHeader);
		permanentHeader.unlock();
		Debug.getInstance().println("TransactedOp.createPage(): permanent transaction's collection root: "+Long.toHexString(permanentTransaction.allocationRootId));
		Debug.getInstance().println("TransactedOp.createPage(): now looking for collection #"+Short.toString(collectionId));
		// Existing collections are looked up in the permanent data, and that header is only read;
		// writes go to a shadow copy in the front-end transaction.
		collectionAddr=AllocationTable.getEntry(file,permanentTransaction.allocationRootId,collectionId);
		if(collectionAddr!=0)
			{
			Debug.getInstance().println("TransactedOp.createPage(): collection header found at #"+Long.toHexString(collectionAddr));
			sourceCollectionBuffer=file.cache.getPages().get(file.validatedRef(collectionAddr),false);
			sourceCollection=CollectionHeader.getForReading(file, sourceCollectionBuffer);
			sourceCollectionBuffer.unlock();
			}
		else
			{
			Debug.getInstance().println("TransactedOp.createPage(): collection header not found");
			}
		// open up the front end transaction header
		frontEndHeader=file.cache.getPages().get(file.validatedRef(frontEndTransactionAddr),false);
		frontEndTransaction=TransactionHeader.getForReading(file, frontEndHeader);
		}
	catch(IOException e)
		{
		throw new FileAccessException(e);
		
		}
	//try to locate this collection
	// in the allocation table of the front end
	long shadowCopyAddr=AllocationTable.getEntry(file,frontEndTransaction.allocationRootId, collectionId);
	frontEndHeader.unlock();
	targetTransaction=frontEndTransactionId;
	wr=frontEndWriteList;
	// if collection exists but an entry between
	// in the front end allocation table was
	// not found, creates a shadow copy of
	// the collection header
	if(shadowCopyAddr==0 && collectionAddr!=0)
		{
		try
			{
			Debug.getInstance().println("TransactedOp.createPage(): now creating shadow copy of collection header");
			// createCollection with a nonzero id makes the shadow header without taking a new
			// collection id. Its page counter is seeded from the permanent header so page ids keep
			// increasing.
			createCollection(false, collectionId);
			wr=frontEndWriteList;
			shadowCopyAddr=AllocationTable.getEntry(file,frontEndTransaction.allocationRootId, collectionId);
			targetCollectionBuffer=file.cache.getPages().get(file.validatedRef(shadowCopyAddr),false);
			targetCollection=CollectionHeader.getForWriting(file, targetCollectionBuffer);
			// update target collection next page id
			targetCollection.nextPageId=sourceCollection.nextPageId;
			targetCollection.store(targetCollectionBuffer.getReaderWriter());
			targetCollectionBuffer.update(wr);
			targetCollectionBuffer.unlock();
			// present collection address is the newly created
			// shadow copy
			collectionAddr=shadowCopyAddr;
			}
		catch(IOException e)
			{
			throw new FileAccessException(e);
			}
		catch(CachingException e)
			{
			throw new FileAccessException(e);
			}
						
		}
	
	// After a shadow copy has just been created, this branch runs on it too and takes the page id.
	if(shadowCopyAddr!=0)
		{
		try
			{
			Debug.getInstance().println("TransactedOp.createPage(): found existing collection's shadow copy at #"+Long.toHexString(shadowCopyAddr));
			targetCollectionBuffer=file.cache.getPages().get(file.validatedRef(shadowCopyAddr),false);
			targetCollection=CollectionHeader.getForWriting(file, targetCollectionBuffer);
			// make update the target collection shadow copy; a shadow made by
			// startUpdate does not know the ids of the permanent pages
			newPageId=targetCollection.nextPageId;
			if(sourceCollection!=null && sourceCollection.nextPageId>newPageId)
				newPageId=sourceCollection.nextPageId;
			// incrementing the page id value, in the shadow copy
			targetCollection.nextPageId=newPageId+1;
			targetCollection.store(targetCollectionBuffer.getReaderWriter());
			targetCollectionBuffer.update(wr);
			targetCollectionBuffer.unlock();
			collectionAddr=shadowCopyAddr;
			}
		catch(IOException e)
			{
			throw new FileAccessException(e);
			
			}
		catch(CachingException e)
			{
			throw new FileAccessException(e);
			
			}		
		}
	
	}
// having completed the steps above for the two
// types of collection, now have a place to store this
// new page
if(targetCollection==null)
	return null;
PageImpl result=new PageImpl(this);
Debug.getInstance().println("TransactedOp.createPage(): new page collection id: "+Short.toString(collectionId));
Debug.getInstance().println("TransactedOp.createPage(): new page transaction id: " +Short.toString(targetTransaction));

//set result's property
result.pageId=newPageId;
result.collectionId=collectionId;
result.transactionId=targetTransaction;
result.temporary=temporary;
result.versionId=file.fileVersion;
result.status=PageImpl.PAGE_ADDED;
// The signature marks a page as large-object or ordinary; these values must match whatever reads
// pages back.
if(isLob==true)
	result.signature=PageImpl.SIGNATURE_BLOB;
else
	result.signature=PageImpl.SIGNATURE;


	
// now allocate space for this new page
// in the target collection's allocation table
try
	{
	PageProvider newPage=new GenericPageProvider(file,wr);
	 // allocate page
	org.dorterix.cache.Page shadowCopy=newPage.newPage();
	long newRoot=AllocationTable.addEntry(file,wr,
		newPage, targetCollection.allocationRootAddr,
		newPageId,shadowCopy.getID(),AllocationPageKind.PAGE_RELATED);
	
	// update collection if allocation root has changed
	if(newRoot!=targetCollection.allocationRootAddr)
		{
		Debug.getInstance().println("TransactedOp","createPage","updated collection root to #"+Long.toHexString(newRoot));
		targetCollectionBuffer.tryLock(LockType.EXCLUSIVE,true);
		targetCollection.allocationRootAddr=newRoot;
		targetCollection.store(targetCollectionBuffer.getReaderWriter());
		targetCollectionBuffer.update(wr);
		targetCollectionBuffer.unlock();
		}
	result.source=shadowCopy;
	Debug.getInstance().println("TransactedOp.createPage(): new page address #"+Long.toHexString(shadowCopy.getID()));
	// The page header is written only when the new address passes file validation; the buffer is
	// queued on the write list either way.
	if(this.file.validatedRef(result.source.getID())!=0)
		result.store(file,result.getReaderWriter());
	result.source.update(wr);
	
	}
catch(IOException e)
	{
throw new FileAccessException(e);
	}
catch(CachingException e)
	{
throw new FileAccessException(e);
	}

Debug.getInstance().println("TransactedOp.createPage() finished");
return result;
}

public Page getFirstPage(short collectionId, boolean temporary) throws
	FileAccessException, LockTimeoutException, DatabaseException
{
// The page id is ignored for the first and the last page.
return PageImpl.locatePage(PageScope.ALL,temporary,this,
	collectionId, 0, PageImpl.GET_FIRST_OP);
}

public Page getFirstPage(PageScope scope,short collectionId, boolean temporary) throws
	FileAccessException, LockTimeoutException, DatabaseException
{
return PageImpl.locatePage(scope,temporary,this,
	collectionId, 0, PageImpl.GET_FIRST_OP);
}

public Page getLastPage(short collectionId, boolean temporary) throws
	FileAccessException, LockTimeoutException, DatabaseException
{
return PageImpl.locatePage(PageScope.ALL,temporary,this,
	collectionId, 0, PageImpl.GET_LAST_OP);
}

public Page getLastPage(PageScope scope,short collectionId, boolean temporary) throws
	FileAccessException, LockTimeoutException, DatabaseException
{
return PageImpl.locatePage(scope,temporary,this,
	collectionId, 0, PageImpl.GET_LAST_OP);
}

public Page getPage(short collectionId, boolean temporary,
	long pageId) throws FileAccessException, DatabaseException,
	FileOperationException
{
return getPage(collectionId,temporary,pageId,PageScope.ALL);
}
protected Page getPage(short collectionId, boolean temporary,
	long pageId, PageScope scope) throws
	FileAccessException, DatabaseException,
	FileOperationException
{
return PageImpl.locatePage(scope,temporary,this,
	collectionId, pageId, PageImpl.NONE_OP);
}
public void begin() throws FileAccessException, DatabaseException, TransactionFailureException
{
// raises TransactionFailureException 'invalidOp_begin'
// if transaction is already started
synchronized(this)
{
// Only one front-end transaction may be open per object; a second begin is an error, not a no-op.
if(isOpen)
	throw new TransactionFailureException("invalidOp_begin");
org.dorterix.cache.Page headerBuffer;
DatabaseHeader header;
try
{
// gets a new transaction id from the database header
Debug.getInstance().println("TransactedOp.begin(): now open database header");

// Page 0 holds the database header and is fetched with the flag that the other reads of the
// database header also use.
headerBuffer=file.cache.getPages().get(0,true);
header=DatabaseHeader.getForWriting(file, headerBuffer);
}
catch (IOException e)
{
    throw new FileAccessException(e);
}
// Transaction ids cycle and skip zero, because getTransactionId uses 0 to mean no open
// transaction.
CycledId transId=new CycledId(header.nextTransactionId);
transId.excludeZero=true;
WriteList wr = file.cache.getWriteList();

frontEndTransactionId=transId.id;
// A new transaction first sees versions up to its own id; startInstruction moves this forward in
// READ_COMMITTED mode.
frontEndLastVersionId=frontEndTransactionId;
frontEndLockList=new LockList(file.cache);

TransactionHeader frontEnd=null;
// now stores the new transaction id
// (incerementing it in the same move)
// in the database header and creates
// an actual header for the transaction
try
{
    Debug.getInstance().println("TransactedOp.begin(): new transaction Id is:"+Integer.toString(frontEndTransactionId));
	// The database header is written and synced before the transaction header is created, so a
	// crash cannot hand the same id to two transactions.
	header.nextTransactionId=transId.getNext();
	header.store(file, headerBuffer.getReaderWriter());
	headerBuffer.setUserInfo(header);
	headerBuffer.update(wr);
	headerBuffer.unlock();
	wr.sync();
	Debug.getInstance().println("TransactedOp.begin(): database header stored, now creating transaction header");
	PageProvider provider=new GenericPageProvider(file,wr);
	frontEnd=file.createTransactionHeader(provider, frontEndTransactionId);
	
}
catch(CachingException e)
{
   throw new TransactionFailureException("allocation_begin");
}
catch(IOException e)
{
   throw new FileAccessException(e);
}
frontEndTransactionAddr=frontEnd.sourceBuffer.getID();
// and returns the write list
frontEndWriteList=file.cache.getWriteList();

Debug.getInstance().println("TransactedOp.begin(): now adding transaction status to cache");
TransactionStatus st=new TransactionStatus(frontEndTransactionId);

// SNAPSHOT transactions are registered as unable to commit; commit rejects them with
// notSupported_commit.
if(this.mode!=TransactionMode.SNAPSHOT)
	st.allowCommit=true;
else
	st.allowCommit=false;
st.status=TransactionHeader.TRANSACTION_OPEN;
st.transactionHeaderAddr=frontEndTransactionAddr;
st.backend=false;
synchronized(file.transactionLifecycle)
{
// The status entry must exist before isOpen is set. Commit, rollback and startInstruction read it
// by id and do not check it for null.
file.transactionLifecycle.put(frontEndTransactionId,st);
}
isOpen=true;
Debug.getInstance().println("TransactedOp.begin(): transaction is open");
}
}

/**
 * Throws version_conflict if the given transaction has allocated the same page id in the same
 * collection.
 */
private void validatePageConflict(long collectionId, long pageId,
	TransactionStatus transaction)
	throws FileAccessException, ValidationFailureException, DatabaseException
{
Debug.getInstance().println("TransactedOp.validatePageConflict: check page #"+Long.toHexString(pageId)+" against conflict in transaction "+Short.toString(transaction.openId));
org.dorterix.cache.Page trsHdrBuffer;
TransactionHeader trsHdr;
CollectionHeader collHdr;
org.dorterix.cache.Page collHdrBuffer;
try
	{
	// The other transaction's header is read only to find its collection allocation root.
	trsHdrBuffer=file.cache.getPages().get(transaction.transactionHeaderAddr,true);
	trsHdr=TransactionHeader.getForReading(file, trsHdrBuffer);
	trsHdrBuffer.unlock();
	long collAddr=AllocationTable.getEntry(file,
		trsHdr.allocationRootId,collectionId);
	if(collAddr!=0)
		{
			collHdrBuffer=file.cache.getPages().get(collAddr,false);
			collHdr=CollectionHeader.getForReading(file, collHdrBuffer);
			collHdrBuffer.unlock();
			long pageAddr=AllocationTable.getEntry(file,
				collHdr.allocationRootAddr,pageId);
			if(pageAddr!=0)
				{
				// this page id is allocated in this
				// transaction: conflict!
				throw(new ValidationFailureException("version_conflict"));
			}
		}
	
	}
    catch(IOException e)
    {
        throw new FileAccessException(e);
    }
	
Debug.getInstance().println("TransactedOp.validatePageConflict: checked page #"+Long.toHexString(pageId)+" against conflict in transaction "+Short.toString(transaction.openId));
}

public void commit()
    throws FileAccessException, TransactionFailureException,
        ValidationFailureException,DatabaseException
 {
        synchronized(this)
{
// raises TransactionFailureException with the following messages:
// 'invalidOp_commit' if transaction is not open
// 'notSupported_commit' if transcation mode is SNAPSHOT
if(!isOpen)
	throw new TransactionFailureException("invalidOp_commit");
// SNAPSHOT transactions may only be rolled back.
if(this.mode==TransactionMode.SNAPSHOT)
	throw new TransactionFailureException("notSupported_commit");
short currentId;
org.dorterix.cache.Page headerBuffer;
TransactionHeader header;
try
{
	Debug.getInstance().println("TransactedOp.commit(): now update transaction header");
	org.dorterix.cache.Page fileHeaderBuffer=file.cache.getPages().get(0,true);
	
    DatabaseHeader fileHeader=
        DatabaseHeader.getForReading(file, fileHeaderBuffer);
	currentId=fileHeader.nextTransactionId;
	fileHeaderBuffer.unlock();
    headerBuffer=file.cache.getPages().get(file.validatedRef(frontEndTransactionAddr),false);
    header=TransactionHeader.getForWriting(file, headerBuffer);
    //this is used to set the next transaction that can view this transcation's handiwork
	header.closedTransactionId=currentId;
    header.status=TransactionHeader.TRANSACTION_VALIDATING;
    header.store(file, headerBuffer.getReaderWriter());
	headerBuffer.update(frontEndWriteList);
	Debug.getInstance().println("TransactedOp.commit(): transaction state set to VALIDATING");
}
catch(IOException e)
{
throw new FileAccessException(e);
}
catch(CachingException e)
{
throw new FileAccessException(e);
}
ValidationFailureException error=null;
long pageId;
long collId=0;
// Only transactions that closed after this one started are checked; a page id this transaction
// wrote that any of them also allocated counts as a version conflict.
TransactionStatus[] transactions=TransactionStatus.getClosedAfterTransactions(file.transactionLifecycle, frontEndTransactionId);
//if no conflict is detected, then the transaction will commit
//else if low-level check passes, exec collection-level validator
//if validator fails, then transaction does not
//commit and trs stuat is set to rolledback
ArrayList<Short> collections=new ArrayList<Short>();

Debug.getInstance().println("TransactedOp.commit(): now checking for change collide");
// ids are walked from 0, which is an id too
collId=(AllocationTable.getEntry(file, header.allocationRootId, 0)!=0)?0:
	AllocationTable.getIdAfter(file, header.allocationRootId, 0, false);
while (collId>=0) //-1 means end of table
	{
	Debug.getInstance().println("TransactedOp.commit(): now update database header");
	// for each next collection, go through each page
	// and check it against the transactions closed after this one
	Debug.getInstance().println("TransactedOp.commit(): next collection to check :#"+Long.toHexString(collId));
	
		{ // this collection's pages
		Debug.getInstance().println("TransactedOp.commit(): locating pages into the transaction");
		long collAddr=AllocationTable.getEntry(file, header.allocationRootId,
			collId);
		org.dorterix.cache.Page colBuffer=null;
		try
			{
		 colBuffer=file.cache.getPages().get(collAddr,false);
		}
		catch(IOException e)
		{
			throw new FileAccessException(e);
		}
		    // The header is loaded without taking the page lock, and colBuffer is not unlocked.
		    CollectionHeader collHdr=CollectionHeader.load(file, colBuffer.getReaderWriter());
		collections.add((short)collId);
		
		pageId=(AllocationTable.getEntry(file, collHdr.allocationRootAddr, 0)!=0)?0:
			AllocationTable.getIdAfter(file, collHdr.allocationRootAddr, 0, false);
		// getIdAfter returns -1 once the table is exhausted.
		while (pageId>=0)
			{
		Debug.getInstance().println("TransactedOp.commit(): next page to check is #"+Long.toHexString(pageId));
				try
					{
						for(int i=0;i<transactions.length;i++)
							{
							// A conflict does not stop the scan: the last failure is kept in error
							// and every remaining page is still checked, so the transaction ends
							// rolled back rather than half-validated.
							validatePageConflict(collId, pageId, transactions[i]);
							}
					}
			catch (ValidationFailureException e)
			{
				error=e;
			}
			pageId=AllocationTable.getIdAfter(file, collHdr.allocationRootAddr,
				pageId, false);
	}
	}
	collId=AllocationTable.getIdAfter(file, header.allocationRootId,
		collId,false);
}
// The collection-level validator runs even after a page conflict was found. It receives the ids of
// every collection this transaction touched.
if(validator!=null)
	{
	try
		{
		validator.validate(collections.toArray());
		}
	catch(ValidationFailureException e)
		{
		//error is needed, to set status to rolledback
		// for this transaction
		e.printStackTrace(System.out);
		error=e;
		}
	}
if(error==null)
	{
	try
		{
	// marking the transaction as committed
		header.status=TransactionHeader.TRANSACTION_CLOSED;
		header.store(file, headerBuffer.getReaderWriter());
		headerBuffer.update(frontEndWriteList);
		// The header buffer stays locked from getForWriting, through validation, up to here, so no
		// other writer can change this transaction's header while it is being validated.
		headerBuffer.unlock();
		boolean writeThrough=true;
		if(this.file.options!=null)
			{
		  // Any WriteMode other than COPYBACK, case-insensitive, keeps write-through. With
		  // COPYBACK the front-end write list is not flushed here and is left for the commit
		  // thread.
		  if(file.options.get("WriteMode","writethrough").toUpperCase().equals("COPYBACK"))
			  writeThrough=false;
			}
		if(writeThrough==true)
		   frontEndWriteList.sync();
		}
	catch(CachingException e)
		{
		throw new FileAccessException(e);
	
		}
	catch(IOException e)
		{
		throw new FileAccessException(e);
	
		}
	}
else
	{
	try
		{
		// The transaction is marked canceled, so its pages become reclaimable and the recycle
		// thread is woken.
		header.status=TransactionHeader.TRANSACTION_CANCELED;
		header.store(file, headerBuffer.getReaderWriter());
		// A rolled-back status goes through a fresh write list that is synced at once, independent
		// of the front-end write list whose changes are being abandoned.
		WriteList wr=file.cache.getWriteList();
		headerBuffer.update(wr);
		headerBuffer.unlock();
		// direct sync
		wr.sync();
		if(file.recycle!=null)
			{
			synchronized(file.recycle)
				{
				file.recycle.notify();
				}
			}
		}
	catch(IOException e)
		{
		throw new FileAccessException(e);
		
		}
	catch(CachingException e)
		{
		throw new FileAccessException(e);
		
		}
	}
// Locks are released only after the final status is stored, so no other transaction can use these
// pages while validation is in progress.
frontEndLockList.unlockAll(); //remove all locks
TransactionStatus st=file.transactionLifecycle.get(frontEndTransactionId);
st.status=header.status;
st.closedId=currentId;
Debug.getInstance().println("TransactedOp", "commit",
	"set transaction #"+Integer.toString(this.frontEndTransactionId)+
	" cached status to "+Integer.toString(header.status) );
synchronized(file.transactionLifecycle)
{

file.transactionLifecycle.put(frontEndTransactionId,st);
}
commitOutdated(currentId, frontEndWriteList);
// The transaction is closed even when validation failed, so the caller gets the stored error only
// after all cleanup is done.
isOpen=false;
if(error!=null)
	throw(error);
}

}
/**
 * Moves on the committed transactions that no open transaction needs apart any more.
 * @param currentId the closing id of the transaction just ended
 * @param wr write list for the transaction headers
 */
private void commitOutdated(short currentId, WriteList wr)
	throws FileAccessException, DatabaseException
{
// Transactions made outdated by the new closing id are marked to be collected on disk and in
// the cached status table, and the commit thread is woken. These header writes ride on the given
// write list.
TransactionStatus[] toBeRecycled=
	TransactionStatus.getOutdatedTransactions(file.transactionLifecycle, currentId);
Debug.getInstance().println("TransactedOp", "commit",
	Integer.toString(toBeRecycled.length)+" outdated transactions/versions");
for(int i=0;i<toBeRecycled.length;i++)
{
try
{
org.dorterix.cache.Page recyclingHeaderBuffer=file.cache.getPages().get(
    toBeRecycled[i].transactionHeaderAddr,false);
TransactionHeader recyclingHeader=
    TransactionHeader.getForWriting(file,recyclingHeaderBuffer);
recyclingHeader.status=TransactionHeader.TRANSACTION_COLLECT;
recyclingHeader.store(file, recyclingHeaderBuffer.getReaderWriter());
recyclingHeaderBuffer.update(wr);
recyclingHeaderBuffer.unlock();
}
catch(IOException e)
{
    throw new FileAccessException(e);
}
catch(CachingException e)
{
    throw new FileAccessException(e);
}
synchronized(file.transactionLifecycle)
{
toBeRecycled[i].status=TransactionHeader.TRANSACTION_COLLECT;
}
}

if(file.doCommit!=null)
{
synchronized(file.doCommit)
{
    Debug.getInstance().println("TransacterOp","commit","sending GO message to commit thread");
   // wake up commit thread with message to commit transaction
    file.doCommit.notify();
}
}
// what follows finds them in the permanent data
file.waitForCommits(toBeRecycled);
}
/**
 * Rollback writes nothing but the header status, and moves on the commits it held back; shadow
 * pages stay unreferenced until recycling.
 */
public void rollback() throws FileAccessException, DatabaseException,
    TransactionFailureException
{
synchronized(this) {
// raises TransactionFailureException 'invalidOp_rollback'
// if transaction is not open
if(!isOpen)
	throw new TransactionFailureException("invalidOp_rollback");
// simply unlocks the pages with an open lock level
// and sets the transaction status to rolled back

short currentId;
org.dorterix.cache.Page headerBuffer;
TransactionHeader header;
try
{
    org.dorterix.cache.Page fileHeaderBuffer=file.cache.getPages().get(0,true);
    DatabaseHeader fileHeader=
        DatabaseHeader.getForReading(file, fileHeaderBuffer);
    currentId=fileHeader.nextTransactionId;
    fileHeaderBuffer.unlock();
    headerBuffer=file.cache.getPages().get(file.validatedRef(frontEndTransactionAddr),false);
    header=TransactionHeader.getForWriting(file, headerBuffer);
	// Locks are released before the rolled-back status is stored.
	frontEndLockList.unlockAll();
    header.status=TransactionHeader.TRANSACTION_CANCELED;
    header.closedTransactionId=currentId;
    header.store(file, headerBuffer.getReaderWriter());
	WriteList wr=file.cache.getWriteList();
	headerBuffer.update(wr);
	headerBuffer.unlock();
	//direct sync
	wr.sync();
	TransactionStatus st=file.transactionLifecycle.get(frontEndTransactionId);
	st.status=header.status;
	st.closedId=currentId;
	synchronized(file.transactionLifecycle)
{

file.transactionLifecycle.put(frontEndTransactionId,st);
}
	// as at commit, the end of this transaction may let older commits go on
	commitOutdated(currentId, wr);
	wr.sync();
}
catch(IOException e)
{
    throw new FileAccessException(e);
}
catch(CachingException e)
{
    throw new FileAccessException(e);
}
isOpen=false;
}
}
// only acts in READ_COMMITTED mode on an open transaction
public void startInstruction()
	throws FileAccessException, DatabaseException,
    	ValidationFailureException
{
// Outside READ_COMMITTED, or with no open transaction, each instruction keeps the view taken at
// begin.
if(mode!=TransactionMode.READ_COMMITTED)
	return;
if(!isOpen)
	return;
synchronized(this){
 try
	 {
	 org.dorterix.cache.Page headerBuffer=file.cache.getPages().get(0,true);
	 DatabaseHeader header=
		 DatabaseHeader.getForReading(file, headerBuffer);
	 // Moving the last visible version to the current next transaction id lets the next
	 // instruction see everything committed so far.
	 frontEndLastVersionId=header.nextTransactionId;
	 headerBuffer.unlock();
	 TransactionStatus st=file.transactionLifecycle.get(frontEndTransactionId);
	 st.lastRefId=frontEndLastVersionId;
  	synchronized(file.transactionLifecycle)
	{
	file.transactionLifecycle.put(frontEndTransactionId,st);
	 }
	 }
catch(IOException e)
	 {
	 throw new FileAccessException(e);
	 }
 }

if(file.options!=null)
	{
	// With immediateValidation set to YES, the validator runs at each instruction with an empty
	// collection list.
	if(file.options.get("immediateValidation","no").toUpperCase().equals("YES") && validator!=null)
		{
		ArrayList<Long> collections=new ArrayList<Long>();
		validator.validate(collections.toArray());
		}
	}
}
/**
 * Marks the back-end transaction rolled back when this object is collected. Every failure is
 * swallowed, since an exception thrown from finalize is ignored anyway.
 */
@Override
protected void finalize()
    {
// marks the back end transaction as rolled back
try
{
    org.dorterix.cache.Page fileHeaderBuffer=file.cache.getPages().get(0,true);
    DatabaseHeader fileHeader=
        DatabaseHeader.getForReading(file, fileHeaderBuffer);
    short currentId=fileHeader.nextTransactionId;
    fileHeaderBuffer.unlock();
    org.dorterix.cache.Page headerBuffer=file.cache.getPages().get(file.validatedRef(backEndTransactionAddr),false);
    TransactionHeader header=TransactionHeader.getForWriting(file, headerBuffer);
    header.status=TransactionHeader.TRANSACTION_CANCELED;
    header.closedTransactionId=currentId;
    header.store(file, headerBuffer.getReaderWriter());
	WriteList wr=file.cache.getWriteList();
	headerBuffer.update(wr);
	wr.sync();
	TransactionStatus st=file.transactionLifecycle.get(backEndTransactionId);
	st.status=header.status;
	st.closedId=currentId;
    	synchronized(file.transactionLifecycle)
	{
	file.transactionLifecycle.put(backEndTransactionId,st);
       }
	if(file.recycle!=null)
		{
		synchronized(file.recycle)
			{
			file.recycle.notify();
			}
		}
}
catch(Exception e)
{
    // ignored
}
}
}
