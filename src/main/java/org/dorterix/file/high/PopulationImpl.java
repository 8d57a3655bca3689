package org.dorterix.file.high;

import java.util.ArrayList;

import org.dorterix.cache.CachingException;
import org.dorterix.file.Bookmark;
import org.dorterix.file.DatabaseException;
import org.dorterix.file.FileAccessException;
import org.dorterix.file.FileOperationException;
import org.dorterix.file.Population;
import org.dorterix.file.Statistics;
import org.dorterix.file.Tuple;
import org.dorterix.file.low.Page;
import org.dorterix.file.low.PageScope;
import org.dorterix.file.low.TransactedOp;

/**
 * <p>
 * Implementációja rendezetlen adatállomány kezelésének
 * </p>
 */
class PopulationImpl implements Population {

	/**
	 * Identifier of the collection
	 */
	protected short collectionId;

	protected boolean temporary;

	/**
	 * Pointer to current transaction context
	 */
	protected TransactedOp owner;

	/**
	 * Caches page with current tuple
	 */
	protected PopulationPage currentPage = null;

	/**
	 * Number of the current page
	 */
	protected long currentPageNum = 0;

	/**
	 * Index du tuple courant dans la page courante
	 */
	protected short currentTupleNum = 0;

	/**
	 * Indique si la page courante a été modifiée
	 */
	protected boolean changed = false;

	/**
	 * Contrôle l'environnement de la page lors de l'exécution de move et next
	 */
	protected PageScope scope = PageScope.ALL;

	protected BTreeNodeFactory relatedCountFactory;

	/**
	 * Set for the validator, whose walk visits the tuples deleted in the transaction too
	 */
	protected boolean withDeleted = false;

	public static final int MOVE_ABSOLUTE = 4;

	public static final int MOVE_FORWARD = 5;

	public static final int MOVE_BACKWARD = 6;

	public static final int MOVE_START = 7;

	public static final int MOVE_END = 8;

	public static final int MOVE_NONE = 9;

	/**
	 * Créer une population object
	 * @param collectionId
	 * @param temporary
	 * @param owner
	 */
	public PopulationImpl(final short collectionId, final boolean temporary,
			final TransactedOp owner) throws FileAccessException,DatabaseException,
			FileOperationException {
		this.collectionId = collectionId;
		this.temporary = temporary;
		this.owner = owner;
		this.currentPageNum = 0;
		this.currentPage = null;
	}

	/**
	 * Charge la page désignée par l'opération de déplacement, en sautant les pages LOB
	 */
	protected void loadPage(final int moveOperation)
	throws FileAccessException, DatabaseException, FileOperationException {
		Page p = null;
		// The cached page is the one MOVE_NONE reloads, so in-memory tuples are re-read after a
		// store, and the one FORWARD and BACKWARD start from; the other moves fetch their page.
		if (this.currentPage != null)
			p = this.currentPage.page;

		if (moveOperation == MOVE_ABSOLUTE) {
			p = this.owner.getPage(this.collectionId, this.temporary,
					this.currentPageNum);
		}
		// FORWARD and BACKWARD dereference p, so they need a current page; calling them with no
		// page loaded throws NullPointerException.
		if (moveOperation == MOVE_FORWARD) {
			boolean doExit = false;
			do {
				// LOB pages are skipped because PopulationPage.load rejects them with
				// LobFormatException.
				p = p.getNext(this.scope);
				if(p == null) {
					doExit = true;
				}else{
					if(!p.isLob()) {
						// Stop on the first non-LOB page
						doExit = true;
					}
				}
			}while(doExit == false);
		}
		if (moveOperation == MOVE_BACKWARD) {
			boolean doExit = false;
			do {
				p = p.getPrevious(this.scope);
				if(p == null) {
					doExit = true;
				}else{
					if(!p.isLob()) {
						// Stop on the first non-LOB page
						doExit = true;
					}
				}
			}while(doExit == false);
		}
		if (moveOperation == MOVE_START) {
			// START and END fetch the boundary page and then walk inward past any LOB pages; a
			// collection of only LOB pages yields null.
			p = this.owner.getFirstPage(this.scope, this.collectionId,
					this.temporary);
			boolean doExit = false;
			do {
				if(p == null) {
					doExit = true;
				}else{
					if(!p.isLob()) {
						doExit = true;
					}else {
						// Skip LOB pages
						p = p.getNext(this.scope);
					}
				}
			}while(doExit == false);
		}
		if (moveOperation == MOVE_END) {
			p = this.owner
					.getLastPage(this.scope, this.collectionId, this.temporary);
			boolean doExit = false;
			do {
				if(p == null) {
					doExit = true;
				}else{
					if(!p.isLob()) {
						doExit = true;
					}else {
						// Skip LOB pages
						p = p.getPrevious(this.scope);
					}
				}
			}while(doExit == false);
		}
		// A null page leaves currentPage null, which callers treat as "no more tuples" or "empty
		// collection".
		if (p != null) {
			this.currentPage = PopulationPage.load(p, this);
		}else {
			this.currentPage = null;
		}
	}

	/**
	 * @return true if the moves pass over the tuple
	 */
	protected boolean isSkipped(final TupleImpl t) {
		return t.isDeleted() && !(this.withDeleted && ((t.signature == TupleImpl.DELETED_SIGNATURE)
				|| (t.signature == TupleImpl.REPLACED_SIGNATURE)));
	}

	/**
	 * @param newScope
	 * Modifier le périmètre d'utilisation de modification de pages
	 */
	protected void setScope(final PageScope newScope) {
		this.scope = newScope;
	}

	/**
	 * @param pos
	 * Modifier la position du tuple courrant
	 */
	public void setCurrentPos(final Bookmark pos) throws FileAccessException, DatabaseException,
	FileOperationException {
		Address ref = (Address) pos;
		// A bookmark with collectionId 0 is accepted for any collection; only a different non-zero
		// id is rejected.
		if (ref.collectionId != this.collectionId) {
			if (ref.collectionId != 0)
				throw new InvalidBookmarkException("collectionId");
		}

		// The page is checked here so a bad pageId gives InvalidBookmarkException rather than a
		// failure inside switchToPage.
		Page targetPage = this.owner.getPage(this.collectionId, this.temporary, ref.pageId);
		if (targetPage == null)
			throw new InvalidBookmarkException("pageId");

		this.switchToPage(ref.pageId, MOVE_ABSOLUTE);
		TupleImpl target = this.currentPage.locateTuple(ref.offset);
		// indexOf runs before the null check; with a null target it returns -1, but the throw
		// below means it is never stored.
		short memberNum = (short) this.currentPage.tuples.indexOf(target);
		if (target == null) {
			throw new InvalidBookmarkException("location");
		}else if(target.isDeleted()) {
			throw new InvalidBookmarkException("deleted");
		}else {
			this.currentTupleNum =memberNum;
		}
	}

	/**
	 * @param newPage
	 * Modifier la page courante
	 */
	void switchToPage(final long newPage, final int moveOp)
			throws DatabaseException, FileOperationException, FileAccessException {
		// Switching to the already loaded page with MOVE_ABSOLUTE does nothing, so unsaved changes
		// stay in memory; any other move first flushes the page.
		if ((newPage != this.currentPageNum) || (this.currentPage == null) || moveOp != MOVE_ABSOLUTE) {
			if (this.currentPage != null) {
				if (this.changed) {
					ArrayList<TupleImpl> result;
					try {
						result = this.currentPage.tryStore();
					} catch (final CachingException e) {
						throw new FileAccessException(e);
					}
					// tryStore returns null when no live tuple remains, so the page is dropped and
					// the statistics page count decreases.
					if (result == null) {
						this.currentPage.delete();
						if (this.relatedCountFactory != null)
							this.relatedCountFactory.relatedPageRemoved();
					} else {
						// Tuples that did not fit are first offered to the last page of the
						// collection before new pages are created.
						if (result.size() > 0) {
							// Try to merge in another page
							// Find last page
							final Page p = this.owner.getLastPage(this.scope,
									this.collectionId, this.temporary);
							final PopulationPage lastPage = PopulationPage.load(p, this);
							lastPage.merge(result);
							try {
								result = lastPage.tryStore();
							} catch (final CachingException e) {
								throw new FileAccessException(e);
							}
						}
						// Each pass creates one page for the remaining overflow; if no tuple fits,
						// the count stays the same and the loop would never end, so it throws.
						while (result.size() > 0) {
							final int overflowCnt = result.size();
							Page newP = this.newPage();

							final PopulationPage toAdd = PopulationPage.load(newP, this);
							toAdd.merge(result);
							try {
								result = toAdd.tryStore();
							} catch (final CachingException e) {
								throw new FileAccessException(e);
							}
							// Check for infinite loop (document too big)
							if (result.size() == overflowCnt)
								throw new PopulationOperationException("save_overflow");
						}
					}
				}
				// The flag is cleared even when the page was deleted, so the next switch does not
				// store it again.
				this.changed = false;
			}
			// MOVE_ABSOLUTE loads the page asked for
			if (moveOp == MOVE_ABSOLUTE)
				this.currentPageNum = newPage;
			this.loadPage(moveOp);
			if (this.currentPage != null)
				this.currentPageNum = this.currentPage.getId();
			else
				this.currentPageNum = 0;
		}
	}

	/**
	 * Ajoute une page à la collection, comptée dans les statistiques attachées
	 */
	Page newPage() throws FileAccessException, DatabaseException, FileOperationException {
		final Page result = this.owner.createPage(this.collectionId, this.temporary, false);
		if (this.relatedCountFactory != null)
			this.relatedCountFactory.relatedPageAdded();
		return result;
	}

	/**
	 * Suppression de la collection associée
	 */
	public void delete() throws FileAccessException, FileOperationException,
			DatabaseException {
		this.owner.deleteCollection(this.collectionId, this.temporary);
	}

	/**
	 * Récupérer l'identifiant interne de la collection
	 *
	 * @return Identifiant interne de la collection
	 */
	public int getCollectionId() {
		return this.collectionId;
	}

	/**
	 * Se positionner sur le premier tuple de la collection
	 *
	 * @return Adresse du premier tuple de la collection, ou null si la
	 *         collection est vide
	 */
	public Bookmark moveFirst() throws FileAccessException,
			DatabaseException, FileOperationException {
		// Page number 0 is ignored for MOVE_START; the page comes from getFirstPage.
		this.switchToPage(0, MOVE_START);
		this.currentTupleNum = 0;
		// A deleted tuple or a placeholder at the start is skipped, as by moveNext.
		if ((this.currentPage != null) && (this.currentPage.tuples.isEmpty()
				|| this.isSkipped(this.currentPage.tuples.get(0))))
			return this.moveNext();
		return this.getCurrentPos();
	}

	/**
	 * Se positionner sur le tuple suivant de la page éventuellement en
	 * empruntant une autre page
	 *
	 * @return Adresse du tuple suivant du tuple courant
	 */
	public Bookmark moveNext() throws FileAccessException,
			DatabaseException, FileOperationException {
		do {
			// Requires a loaded page: calling moveNext before any move throws
			// NullPointerException.
			if (this.currentTupleNum < this.currentPage.tuples.size() - 1) {
				this.currentTupleNum++;
			} else {
				// After a page switch index 0 is tested by the loop condition, so deleted tuples
				// at the start of the next page are skipped too.
				this.switchToPage(0, MOVE_FORWARD);
				this.currentTupleNum = 0;
				if (this.currentPage == null)
					return null;
			}
		}while(this.isSkipped(this.currentPage.tuples.get(this.currentTupleNum)));
		return this.getCurrentPos();
	}

	/**
	 * @return Adresse de l'élément de la collection
	 */
	public Bookmark getCurrentPos() {
		if ((this.currentPage != null)
				&& (this.currentPage.tuples.size() != 0)) {
			final Address result = new Address();
			result.collectionId = this.collectionId;
			result.pageId = this.currentPageNum;
			// The offset is the tuple start inside the page; together with page and collection it
			// forms the bookmark that setCurrentPos accepts.
			result.offset = this.currentPage.tuples.get(this.currentTupleNum).startOffset;
			return result;
		} else {
			return null;
		}
	}

	/**
	 * @return Contenu de l'élément de la collection
	 */
	public Tuple getCurrentTuple() {
		if (this.currentPage != null) {
			if (this.currentPage.tuples.size() != 0) {
				return this.currentPage.tuples.get(this.currentTupleNum);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Créer un tuple dans la collection
	 *
	 * @param type Le type du tuple
	 *
	 * @return Contenu du tuple de la collection
	 */
	public Tuple addTuple(final String type) throws DatabaseException,
			FileOperationException, FileAccessException {
		// The new tuple belongs to no page yet and is writable at once; it is written only when
		// its page is stored.
		final TupleImpl result = new TupleImpl();
		result.container = this;
		result.signature = TupleImpl.ADDED_SIGNATURE;
		result.type = type;
		result.tuplePos = null;
		result.isUpdating = true;
		// The tuple joins the last page, or the first page of an empty population.
		if (this.currentPage == null) {
			this.switchToPage(0, MOVE_END);
			if (this.currentPage == null) {
				this.currentPage = PopulationPage.load(this.newPage(), this);
				this.currentPageNum = this.currentPage.getId();
			}
		}
		this.currentPage.tuples.add(result);
		this.currentTupleNum = (short) (this.currentPage.tuples.size() - 1);
		this.changed = true;
		return result;
	}

	/**
	 * Se positionner sur le dernier élément de la collection
	 *
	 * @return Adresse du dernier élément de la collection, ou null si la
	 *         collection est vide
	 */
	public Bookmark moveLast() throws FileAccessException,
			DatabaseException, FileOperationException {
		this.switchToPage(0, MOVE_END);
		if (this.currentPage != null) {
			this.currentTupleNum = (short) (this.currentPage.tuples.size() - 1);
			// A deleted tuple or a placeholder at the end is skipped, as by movePrevious.
			if ((this.currentTupleNum < 0) || this.isSkipped(this.currentPage.tuples.get(this.currentTupleNum)))
				return this.movePrevious();
		}
		return this.getCurrentPos();
	}

	/**
	 * Se positionner sur l'élément précédent de la collection
	 *
	 * @return Adresse de l'élément précédent de la collection, ou null s'il n'y
	 *         a pas
	 */
	public Bookmark movePrevious() throws FileAccessException,
			DatabaseException, FileOperationException {
		do {
			if (this.currentTupleNum > 0) {
				this.currentTupleNum--;
			} else {
				this.switchToPage(0, MOVE_BACKWARD);
				if (this.currentPage == null)
					return null;
				// Index is set to the last tuple of the previous page and then checked for
				// deletion by the loop condition.
				this.currentTupleNum = (short) (this.currentPage.tuples.size() - 1);
			}
		}while(this.isSkipped(this.currentPage.tuples.get(this.currentTupleNum)));
		return this.getCurrentPos();
	}

	public void attachStatistics(final Statistics toAttach) {
		// Pages and tuples stored or deleted from then on are counted.
		this.relatedCountFactory = ((StatisticsImpl) toAttach).factory;
	}

}
