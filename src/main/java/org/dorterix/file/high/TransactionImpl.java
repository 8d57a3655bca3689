/*
 * Fronts one TransactedOp taken from a File for a given mode, forwarding the transaction calls to
 * it and building each kind of collection inside it. Index, statistics and bitmap collections are
 * made in three steps: the transaction allocates a collection id, BTree.initialize writes a tree
 * header with the matching signature, collation and duplicate rule, and the same id is then
 * reopened through that kind's getter. Populations need no header, so a new id is wrapped at once.
 * A ValidatorImpl bound to this object is set on the transaction when it is built.
 */
package org.dorterix.file.high;

import java.io.IOException;

import org.dorterix.Debug;
import org.dorterix.OptionList;
import org.dorterix.cache.CachingException;
import org.dorterix.file.Bitmap;
import org.dorterix.file.DatabaseException;
import org.dorterix.file.FileAccessException;
import org.dorterix.file.FileOperationException;
import org.dorterix.file.Index;
import org.dorterix.file.Population;
import org.dorterix.file.Statistics;
import org.dorterix.file.Transaction;
import org.dorterix.file.Validator;
import org.dorterix.file.high.gist.DuplicateHandling;
import org.dorterix.file.low.File;
import org.dorterix.file.low.TransactedOp;
import org.dorterix.file.low.TransactionMode;

/**
 * <p>
 * Implementation de l'interface Transaction de la conception externe de la base de données.
 * </p>
 */
public class TransactionImpl implements Transaction {

    /**
     * Description du pointeur au object fichier à la quelle se rapporte le transaction.
     */
    File currentFile = null;

    /** Opération transactionnelle sous-jacente */
    public TransactedOp currentTransaction = null;

    /**
     * Initialiser la transaction
     */
    public TransactionImpl(final File file, final TransactionMode mode)
        throws FileAccessException,DatabaseException {
        this.currentFile = file;
        // Every collection opened or created here gets this same TransactedOp as its owner.
        this.currentTransaction = file.getTransaction(mode);
        // Set here so getValidator returns it; getValidator builds a new one only if the field is
        // null again.
        this.currentTransaction.validator = new ValidatorImpl(this);
    }

    public void begin() throws FileAccessException,DatabaseException,
        FileOperationException {
        this.currentTransaction.begin();
    }

    public void commit() throws FileAccessException,DatabaseException,
        FileOperationException {
        this.currentTransaction.commit();
    }

    public void rollback() throws FileAccessException,DatabaseException,
    FileOperationException {
        this.currentTransaction.rollback();
    }

    public void startInstruction() throws FileAccessException,
        DatabaseException, FileOperationException {
        this.currentTransaction.startInstruction();
    }

    public Index getIndex(final short collectionId, final boolean temporary)
        throws FileAccessException, DatabaseException, FileOperationException {
        return IndexImpl.getIndex(collectionId, temporary,
            this.currentTransaction);
    }

    public Index createIndex(final boolean temporary, final short ownerId,
                             final String name, final boolean allowDuplicates, final OptionList options)
        throws FileAccessException, DatabaseException, FileOperationException {
        final short collectionId = this.currentTransaction.createCollection(temporary);
        Debug.getInstance().println("TransactedOp.createIndex(): collection created #" + Short.toString(collectionId));
        final BTreeNodeFactory factory = new BTreeNodeFactory(collectionId,
            temporary, this.currentTransaction);
        // Defaults are a tertiary match, no collation name and a scale factor of 3; with options
        // present, a missing collationName becomes an empty string rather than null. For example,
        // options holding only scaleFactor=5 give collation "", level TERTIARY_MATCH and scale 5.
        int matchLevel = Collation.TERTIARY_MATCH;
        String collationName = null;
        byte scaleFactor = 3;
        if (options != null) {
            collationName = options.get("collationName", "");
            // A level or scale that is not a number, or a scale outside -128 to 127, makes
            // parseInt or parseByte throw NumberFormatException.
            matchLevel = Integer.parseInt(options.get("collationLevel",
                Integer.toString(Collation.TERTIARY_MATCH)));
            scaleFactor = Byte.parseByte(options.get("scaleFactor", "3"));
        }

        Collation c = null;
        // The name-less Collation constructor is used only when no options were given.
        if (collationName != null)
            c = new Collation(collationName, matchLevel);
        else
            c = new Collation(matchLevel);

        DuplicateHandling onDuplicates = DuplicateHandling.IGNORE;
        // allowDuplicates true gives IGNORE and false gives WARN as the tree's rule for a repeated
        // key.
        if(allowDuplicates == false)
            onDuplicates = DuplicateHandling.WARN;

        // Both checked failures of the header write reach callers as FileAccessException.
        try {
            BTree.initialize(factory, c, name, ownerId, BTreeHeader.SIGNATURE_INDEX,
                onDuplicates, scaleFactor);
        } catch (final IOException e) {
            throw new FileAccessException(e);
        } catch (final CachingException e) {
            throw new FileAccessException(e);
        }

        // The index is opened from the header just written, like any existing one.
        return IndexImpl.getIndex(collectionId, temporary,
            this.currentTransaction);
    }

    public Population getPopulation(final short collectionId,
        final boolean temporary) throws FileAccessException, DatabaseException,
        FileOperationException {
        // Only the ids and owner are stored and no page is read until a move, so a wrong id is not
        // noticed here.
        return new PopulationImpl(collectionId, temporary,
            this.currentTransaction);
    }

    public Population createPopulation(final boolean temporary)
        throws FileAccessException, DatabaseException, FileOperationException {
        // A population needs no header page, so the new id is usable as soon as it is allocated.
        final short collectionId = this.currentTransaction.createCollection(temporary);
        return new PopulationImpl(collectionId, temporary,
            this.currentTransaction);
    }

    public Statistics getStatistics(final short collectionId,
        final boolean temporary) throws FileAccessException, DatabaseException,
        FileOperationException {
        return StatisticsImpl.getStatistics(collectionId,
            temporary, this.currentTransaction);
    }

    public Statistics createStatistics(final boolean temporary,
        final String name, final short ownerId)
        throws FileAccessException, DatabaseException, FileOperationException {
        final short collectionId = this.currentTransaction.createCollection(temporary);
        final BTreeNodeFactory factory = new BTreeNodeFactory(collectionId,
            temporary, this.currentTransaction);
        try {
            // Statistics trees take no collation, a scale factor of 0 and REPLACE as their
            // duplicate rule, which setCounter applies to a key set again.
            BTree.initialize(factory, null, name, ownerId,
                BTreeHeader.SIGNATURE_STATISTICS, DuplicateHandling.REPLACE, (byte) 0);
        } catch (final IOException e) {
            throw new FileAccessException(e);
        } catch (final CachingException e) {
            throw new FileAccessException(e);
        }
        // Reopening checks the header kind, so a tree that is not a statistics tree raises
        // IndexFormatException.
        return StatisticsImpl.getStatistics(collectionId,
            temporary, this.currentTransaction);
    }

    public Bitmap getBitmap(final short collectionId,
        final boolean temporary) throws FileAccessException, DatabaseException,
        FileOperationException {
        return BitmapImpl.getBitmap(collectionId,
            temporary, this.currentTransaction);
    }

    public Bitmap createBitmap(final boolean temporary,
        final String name, final short ownerId)
        throws FileAccessException, DatabaseException, FileOperationException {
        final short collectionId = this.currentTransaction.createCollection(temporary);
        final BTreeNodeFactory factory = new BTreeNodeFactory(collectionId,
            temporary, this.currentTransaction);
        try {
            // Bitmaps are built like statistics trees, differing only in the header signature.
            BTree.initialize(factory, null, name, ownerId, BTreeHeader.SIGNATURE_BITMAPPED,
                DuplicateHandling.REPLACE, (byte) 0);
        } catch (final IOException e) {
            throw new FileAccessException(e);
        } catch (final CachingException e) {
            throw new FileAccessException(e);
        }
        return BitmapImpl.getBitmap(collectionId,
            temporary, this.currentTransaction);
    }

    public int getTransactionId() {
        return this.currentTransaction.getTransactionId();
    }

    public Validator getValidator() {
        if(this.currentTransaction.validator == null)
            this.currentTransaction.validator = new ValidatorImpl(this);
        // The cast holds because both assignments in this class store a ValidatorImpl.
        return (ValidatorImpl) this.currentTransaction.validator;
    }

}
