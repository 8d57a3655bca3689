package org.dorterix.file.high;

import java.util.ArrayList;

import org.dorterix.cache.BufferReaderWriter;
import org.dorterix.cache.CachingException;
import org.dorterix.file.DatabaseException;
import org.dorterix.file.FileAccessException;
import org.dorterix.file.FileOperationException;
import org.dorterix.file.low.Page;
import org.dorterix.file.low.TransactionFailureException;

/**
 * <p>
 * Gérer les pages de population
 * </p>
 */
class PopulationPage {

	public static final int SAVE_UNDERFLOW = 1;

	public static final int SAVE_OK = 2;

	public static final int SAVE_OVERFLOW = 3;

	/**
	 * Raccorder la page au population object courant
	 */
	protected PopulationImpl owner;

	/**
	 * Tuples chargés dans la mémoire
	 */
	protected ArrayList<TupleImpl> tuples = new ArrayList<TupleImpl>();

	/**
	 * Page encapsulée, s'il y a
	 */
	protected Page page = null;

	/**
	 * Position du début de l'espace libre
	 */
	protected int freeSpaceAt;

	/**
	 * Trouver le tuple ayant présenté par l'adresse donné
	 *
	 * @param offset
	 *            Adresse dans la page courante
	 * @return L'objet tuple, ou null si l'adresse n'est pas correcte
	 */
	public TupleImpl locateTuple(final int offset) {
		TupleImpl result = null;
		// Scans the whole list and keeps the last match, so a duplicate offset resolves to the
		// later tuple.
		for (short i = 0; i < this.tuples.size(); i++)
			if (this.tuples.get(i).startOffset.intValue() == offset)
				result = this.tuples.get(i);
		return result;
	}

	/**
	 * @return Identifiant unique de la page
	 */
	public long getId() {
		return this.page.getId();
	}

	/**
	 * Charger une page
	 *
	 * @param source
	 *            Page source pour charger
	 * @param owner
	 *            Population à la quelle la page est attachée
	 * @return L'objet page; une page LOB provoque une LobFormatException
	 */
	static PopulationPage load(final Page source, final PopulationImpl owner)
			throws DatabaseException, FileOperationException {
		if (source.isLob())
			throw new LobFormatException("load_population");
		final PopulationPage result = new PopulationPage();
		result.page = source;
		final BufferReaderWriter buffer = source.getReaderWriter();
		// currentPos holds the start of the chunk being read, which loadFields uses as its base.
		int currentPos = buffer.getPosition();
		// a page without tuples is free from its start
		result.freeSpaceAt = currentPos;
		Chunk pageBuffer;
		do {
			// Chunk.load returns null at the end of the page data, which ends the scan.
			pageBuffer = Chunk.load(buffer, 0);
			if (pageBuffer != null) {
				if ((pageBuffer.signature == TupleImpl.SIGNATURE)
						|| (pageBuffer.signature == TupleImpl.ADDED_SIGNATURE)
						|| (pageBuffer.signature == TupleImpl.DELETED_SIGNATURE)
						|| (pageBuffer.signature == TupleImpl.REPLACED_SIGNATURE)
						|| (pageBuffer.signature == TupleImpl.PLACEHOLDER_SIGNATURE)) {
					final TupleImpl newTuple = new TupleImpl();
					newTuple.signature = pageBuffer.signature;
					newTuple.type = pageBuffer.name;
					newTuple.startOffset = pageBuffer.startOffset;
					newTuple.container = owner;
					final Address tupleAddr = new Address();
					tupleAddr.collectionId = owner.collectionId;
					tupleAddr.pageId = source.getId();
					tupleAddr.offset = newTuple.startOffset;
					newTuple.tuplePos = tupleAddr;
					// Placeholders keep their slot and address but get no fields.
					if(pageBuffer.signature != TupleImpl.PLACEHOLDER_SIGNATURE)
						newTuple.fields = FieldImpl.loadFields(pageBuffer.wr,currentPos,owner);
					result.tuples.add(newTuple);
					// Free space starts after the last recognised tuple; chunks with other
					// signatures after it are overwritten by the next store.
					result.freeSpaceAt = buffer.getPosition();
				}
			}
			currentPos = buffer.getPosition();
		} while (pageBuffer != null);
		return result;
	}

	/**
	 * Ajout des tuples d'une autre page (solde des splets chargés)
	 *
	 * @param toMerge
	 *            Les tuples à ajouter
	 */
	public void merge(final ArrayList<TupleImpl> toMerge) {
		if (toMerge == null)
			return;
		for (int i = 0; i < toMerge.size(); i++) {
			this.tuples.add(toMerge.get(i));
		}
	}

	/**
	 * Essaie d'enregistrer la page
	 *
	 * @return Les tuples qui n'ont pas pu être enregistrés faute de place,
	 *         null si la page est vide
	 */
	public ArrayList<TupleImpl> tryStore() throws FileAccessException,
			FileOperationException, DatabaseException, CachingException {
		final ArrayList<TupleImpl> result = new ArrayList<TupleImpl>();
		// startUpdate may return a different Page object, so the field is reassigned; endUpdate
		// below does the same.
		this.page = this.page.startUpdate();
		final BufferReaderWriter buffer = this.page.getReaderWriter();
		boolean hasData = false;
		for (int i = 0; i < this.tuples.size(); i++) {
			final TupleImpl t = this.tuples.get(i);
			// Deleted tuples and replaced copies stay until validation has seen them and made
			// them free; a page of free tuples only is empty.
			if (t.signature != TupleImpl.PLACEHOLDER_SIGNATURE)
				hasData = true;

			// A stored tuple keeps its place, where its signature is written again, as it may
			// have been deleted; the old copy of a replaced tuple is marked there so that only the
			// new copy, appended below, is read as current.
			if (t.startOffset != null) {
				buffer.setPosition(t.startOffset);
				if (t.signature == TupleImpl.REPLACING_SIGNATURE)
					buffer.writeInt32(TupleImpl.REPLACED_SIGNATURE);
				else
					buffer.writeInt32(t.signature);
			}
		}
		// Write new in the page
		buffer.setPosition(this.freeSpaceAt);
		// New tuples and new copies of replaced ones are appended at freeSpaceAt, as added
		// tuples; the other stored tuples are left as they are.
		for (int i = 0; i < this.tuples.size(); i++) {
			final TupleImpl t = this.tuples.get(i);
			if (((t.startOffset == null) && (t.isDeleted() == false))
					|| (t.signature == TupleImpl.REPLACING_SIGNATURE)) {
				final Chunk newChunk = new Chunk(TupleImpl.ADDED_SIGNATURE);
				newChunk.name = t.type;
				if ((FieldImpl.save(newChunk, t.fields) == false) || (newChunk.store(buffer) == false)) {
					// Page overflow: the tuple goes to another page as a new one
					t.startOffset = null;
					t.signature = TupleImpl.ADDED_SIGNATURE;
					result.add(t);
				}
			}
		}
		this.page = this.page.endUpdate();
		// Null signals an empty page that the caller deletes; an empty list means everything fit.
		if (hasData)
			return result;
		else
			return null;
	}

	/**
	 * Supprimer la page
	 */
	public void delete() throws FileAccessException,
			TransactionFailureException, DatabaseException {
		// The page is kept, so that the moves go on from its place.
		this.page.delete();
	}

}
