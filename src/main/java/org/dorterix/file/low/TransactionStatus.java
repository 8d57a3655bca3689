package org.dorterix.file.low;

import java.util.HashMap;

import org.dorterix.Debug;

/**
 * status of a transaction
 * 
 */
class TransactionStatus {
	/**
	 * id of the transaction when it opens
	 */

	public short openId, closedId, lastRefId;

	/**
	 * Absolute address of the transaction header; set outside this class, the constructor leaves
	 * it at 0.
	 */
	public long transactionHeaderAddr;

	/**
	 * Status code; the queries below treat 1 and 2 as still open, 3 as committed and 4 as
	 * terminated but waiting to commit.
	 */
	public short status;

	public boolean allowCommit;

	/**
	 * Backend transactions are never taken as the oldest open one in getOutdatedTransactions.
	 */
	public boolean backend = false;

	/**
	 * base constructor
	 * 
	 * @param id
	 *            the opening id of the transaction
	 */
	public TransactionStatus(short id) {
		openId = id;
		// lastRefId starts at the opening id; closedId stays 0 until it is set outside this class.
		lastRefId = id;
	}

	/**
	 * Method getCommittedBeforeTransactions.
	 * 
	 * @param refId
	 *            reference transaction
	 * @return TransactionStatus[] all transaction that have been committed or
	 *         terminated and allow commit.
	 */
	public static TransactionStatus[] getCommittedBeforeTransactions(HashMap<Short, TransactionStatus> transactionList, short refId) {
		TransactionStatus[] result;

		int count;

		count = 0;
		// synchronized to avoid anything step by while
		// some transaction are changing status
		result = null;
		// Both passes run under one lock so the count from the first pass matches the entries
		// filled in the second; without the lock the array could be over- or under-filled.
		synchronized (transactionList) {
			TransactionStatus[] transactions = transactionList.values().toArray(new TransactionStatus[0]);
			// anything which terminated but still allows commit
			for (int i = 0; i < transactions.length; i++) {
				// Uses the non-short-circuit "|", which gives the same result here because both
				// sides only read a field.
				if ((transactions[i].status == TransactionHeader.TRANSACTION_CLOSED)
						| (transactions[i].status == TransactionHeader.TRANSACTION_COLLECT)) {
					// if it can be commited and terminated before reference
					// transaction
					CycledId referenceId = new CycledId(refId);
					// CycledId comparison is used rather than plain short order, so ids that wrap
					// around still compare by sequence.
					if (transactions[i].allowCommit
							&& (referenceId.compareTo(transactions[i].closedId) >= 0)) {
						count++;
					}
				}
			}
			// Sized exactly from the first pass; an empty result is a zero-length array, never
			// null.
			result = new TransactionStatus[count];
			count = 0;
			for (int i = 0; i < transactions.length; i++) {
				if ((transactions[i].status == TransactionHeader.TRANSACTION_CLOSED)
						| (transactions[i].status == TransactionHeader.TRANSACTION_COLLECT)) {
					// if it can be commited and terminated before reference
					// transaction
					CycledId referenceId = new CycledId(refId);
					if (transactions[i].allowCommit
							&& (referenceId.compareTo(transactions[i].closedId) >= 0)) {
						result[count] = transactions[i];
						count++;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Method getAllCommittedTransactions. replies with a list of all committed
	 * transactions (excluding aborted ones)
	 * 
	 * @return TransactionStatus[] all transactions that have been committed or
	 *         terminated
	 */
	public static TransactionStatus[] getAllCommittedTransactions(HashMap<Short, TransactionStatus> transactionList) {
		TransactionStatus[] result;

		int count;

		count = 0;
		result = null;
		synchronized (transactionList) {
			TransactionStatus[] transactions = transactionList.values().toArray(new TransactionStatus[0]);
			Debug.getInstance().println(
					"TransactionStatus.getAllCommittedTransactions(): " + Integer.toString(transactions.length) + " to check");
			for (int i = 0; i < transactions.length; i++) {

				Debug.getInstance().println(
						"TransactionStatus.getAllCommittedTransaction(): found transaction "
								+ Short.toString(transactions[i].openId) + " with status "
								+ Short.toString(transactions[i].status));

				// Counts statuses 3 and 4 whatever allowCommit says, unlike
				// getCommittedBeforeTransactions.
				if ((transactions[i].status == TransactionHeader.TRANSACTION_CLOSED)
						| (transactions[i].status == TransactionHeader.TRANSACTION_COLLECT)) {

					count++;
				}
			}
			result = new TransactionStatus[count];
			count = 0;
			for (int i = 0; i < transactions.length; i++) {
				if ((transactions[i].status == TransactionHeader.TRANSACTION_CLOSED)
						| (transactions[i].status == TransactionHeader.TRANSACTION_COLLECT)) {

					result[count] = transactions[i];
					count++;
				}
			}
		}
		return result;
	}

	/**
	 * Method getCreatedAfterTransactions.
	 * 
	 * @param refId
	 *            reference transaction
	 * @return TransactionStatus[] all transaction that have been committed,
	 *         allow commit and were opened after the reference transaction.
	 */
	public static TransactionStatus[] getCreatedAfterTransactions(HashMap<Short, TransactionStatus> transactionList, short refId) {
		TransactionStatus[] result;

		int count;

		count = 0;
		// synchronized to avoid anything step by while
		// some transaction are changing status
		result = null;
		synchronized (transactionList) {
			TransactionStatus[] transactions = transactionList.values().toArray(new TransactionStatus[0]);
			for (int i = 0; i < transactions.length; i++) {
				// Only status 3 qualifies here; terminated transactions still waiting (status 4)
				// are left out.
				if ((transactions[i].status == TransactionHeader.TRANSACTION_CLOSED)) {
					CycledId referenceId = new CycledId(refId);
					// Compares against openId, so this selects transactions opened after refId,
					// not closed after it.
					if (transactions[i].allowCommit && (referenceId.compareTo(transactions[i].openId) < 0)) {
						count++;
					}
				}
			}
			result = new TransactionStatus[count];
			count = 0;
			for (int i = 0; i < transactions.length; i++) {
				if ((transactions[i].status == TransactionHeader.TRANSACTION_CLOSED)) {
					CycledId referenceId = new CycledId(refId);
					if (transactions[i].allowCommit && (referenceId.compareTo(transactions[i].openId) < 0)) {
						result[count] = transactions[i];
						count++;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Method getClosedAfterTransactions.
	 * 
	 * @param refId
	 *            reference transaction
	 * @return TransactionStatus[] all transaction that have been committed,
	 *         allow commit and were closed after the reference transaction.
	 */
	public static TransactionStatus[] getClosedAfterTransactions(HashMap<Short, TransactionStatus> transactionList, short refId) {
		TransactionStatus[] result;

		int count;

		count = 0;
		// synchronized to avoid anything step by while
		// some transaction are changing status
		result = null;
		synchronized (transactionList) {
			TransactionStatus[] transactions = transactionList.values().toArray(new TransactionStatus[0]);
			for (int i = 0; i < transactions.length; i++) {
				if ((transactions[i].status == TransactionHeader.TRANSACTION_CLOSED)) {
					CycledId referenceId = new CycledId(refId);
					// Same filter as getCreatedAfterTransactions but ordered by closedId, the id
					// given when the transaction closed.
					if (transactions[i].allowCommit
							&& (referenceId.compareTo(transactions[i].closedId) < 0)) {
						count++;
					}
				}
			}
			result = new TransactionStatus[count];
			count = 0;
			for (int i = 0; i < transactions.length; i++) {
				if ((transactions[i].status == TransactionHeader.TRANSACTION_CLOSED)) {
					CycledId referenceId = new CycledId(refId);
					if (transactions[i].allowCommit
							&& (referenceId.compareTo(transactions[i].closedId) < 0)) {
						result[count] = transactions[i];
						count++;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Method getOutdatedTransactions.
	 * 
	 * @param refId
	 *            reference transaction
	 * @return TransactionStatus[] all transaction that have been committed
	 *         and were closed before the oldest still opened transaction.
	 */
	public static TransactionStatus[] getOutdatedTransactions(HashMap<Short, TransactionStatus> transactionList, short refId) {
		TransactionStatus[] result;

		result = null;
		Debug.getInstance().println("TransactionStatus", "getOutdated", "reference transaction:" + Short.toString(refId));
		// synchronized to avoid anything to go wrong
		// while some transaction are changing status
		synchronized (transactionList) {
			TransactionStatus[] transactions = transactionList.values().toArray(new TransactionStatus[0]);
			Debug.getInstance().println("TransactionStatus", "getOutdated", Integer.toString(transactions.length) + " total transactions");
			// refId is the starting bound, so the oldest open id found can only be refId or
			// earlier; with no open transactions refId itself is the cut-off.
			CycledId oldestOpen = new CycledId(refId);
			// first looking for oldest still opened, as to get oldest base
			// reference transaction
			for (int i = 0; i < transactions.length; i++) {
				// if current is transaction is before lowest, will take it as
				// new lowest
				// but never account for backend transactions
				if (oldestOpen.compareTo(transactions[i].openId) > 0
						&& !transactions[i].backend
						&& (transactions[i].status == TransactionHeader.TRANSACTION_OPEN | transactions[i].status == TransactionHeader.TRANSACTION_VALIDATING)) {
					Debug.getInstance().println("TransactionStatus", "getOutdated",
							"new reference transaction " + Integer.toString(transactions[i].openId));

					oldestOpen = new CycledId(transactions[i].openId);
				}
			}
			// now can select all terminated to register which were terminated
			// before this oldest open
			int count = 0;
			for (int i = 0; i < transactions.length; i++) {
				// make sure this transaction was terminated before oldest
				// opened to be accounted in
				if (oldestOpen.compareTo(transactions[i].closedId) >= 0
						&& transactions[i].status == TransactionHeader.TRANSACTION_CLOSED) {
					Debug.getInstance().println(
							"TransactionStatus",
							"getOutdated",
							"included transaction " + Short.toString(transactions[i].closedId) + " status "
									+ Integer.toString(transactions[i].status));
					count++;
				} else {
					Debug.getInstance().println(
							"TransactionStatus",
							"getOutdated",
							"excluded transaction " + Short.toString(transactions[i].closedId) + " status "
									+ Integer.toString(transactions[i].status));
					// Extra diagnostic showing the raw comparison result for excluded entries.
					Debug.getInstance().println("TransactionStatus", "getOutdated",
							"compare : " + (oldestOpen.compareTo(transactions[i].closedId)));
				}
			}
			result = new TransactionStatus[count];
			count = 0;
			for (int i = 0; i < transactions.length; i++) {
				// make sure this transaction was terminated before oldest
				// opened to be accounted in
				if (oldestOpen.compareTo(transactions[i].closedId) >= 0
						&& transactions[i].status == TransactionHeader.TRANSACTION_CLOSED) {
					result[count] = transactions[i];
					count++;
				}
			}
		}
		return result;
	}

	/**
	 * Method getToCommit.
	 * 
	 * @return TransactionStatus[] all transaction that need to be commited
	 */
	public static TransactionStatus[] getToCommit(HashMap<Short, TransactionStatus> transactionList) {
		TransactionStatus[] result;

		int count;

		count = 0;
		// synchronized to avoid anything step by while
		// some transaction are changing status
		result = null;
		synchronized (transactionList) {
			TransactionStatus[] transactions = transactionList.values().toArray(new TransactionStatus[0]);
			for (int i = 0; i < transactions.length; i++) {
				// Status 4 is the only state reported as waiting to commit; allowCommit is not
				// checked.
				if ((transactions[i].status == TransactionHeader.TRANSACTION_COLLECT)) {
					count++;
				}
			}
			result = new TransactionStatus[count];
			count = 0;
			for (int i = 0; i < transactions.length; i++) {
				if ((transactions[i].status == TransactionHeader.TRANSACTION_COLLECT)) {
					result[count] = transactions[i];
					count++;
				}
			}
		}
		return result;
	}
}
