package org.dorterix.file.low;

import org.dorterix.cache.BufferReaderWriter;

/**
 * Hold information about a change of a page: the collection and page
 * ids and a copy of the page data.
 */
public class DataChange {

    protected DataChange() {}

    /**
     * Copies the whole page, its header included.
     */
    protected DataChange(PageImpl p) {
        BufferReaderWriter wr = p.source.getReaderWriter();
        wr.setPosition(0);
        _data = new byte[wr.remaining()];
        wr.copyTo(_data, 0, _data.length);
        _isDeletion = false;
        _collectionId = p.getCollectionId();
        _pageId = p.getId();
    }

    protected boolean _isDeletion;

    protected short _collectionId;

    protected long _pageId;

    protected byte[] _data;

    public boolean isDeletion() {
        return _isDeletion;
    }

    /**
     * Deletion entries carry no data, so null is returned whatever _data holds.
     */
    public byte[] getBuffer() {
        if (_isDeletion) {
            return null;
        }
        return _data;
    }

    public long getPageId() {
        return _pageId;
    }

    public short getCollectionId() {
        return _collectionId;
    }
}
