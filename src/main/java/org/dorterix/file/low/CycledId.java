package org.dorterix.file.low;

/**
 *  In a loop increase an internal counter up to the max int16 number,
 *  then restart from the minimum int16 number and increase again.
 */
public class CycledId {
    
    public CycledId(short startId) {
        this.id=startId;
    }
    
    public boolean excludeZero;
    public short id;
    
    public short getNext() {
        // Wraps from MAX_VALUE (32767) to MIN_VALUE (-32768); that step skips the excludeZero
        // check, which only matters when ++id yields 0.
        if (id<Short.MAX_VALUE) {
            ++id;
            if (excludeZero) {
                // With excludeZero the step from -1 returns 1 instead of 0.
                if (id==0) ++id;
            }
        } else {
            id=Short.MIN_VALUE;
        }
        return id;
    }
    
    /**
     * Compare an id with the last created one.  The result only tells
     * whether the other id falls inside the range of ids compatible
     * with the last created one; it can't tell which of the two is
     * really greater.
     * 
     * @param other the other id
     * @return 0 if the two ids are equal; +1 if the other id is
     * compatible with the last created; -1 if not.
     */
    public short compareTo(short other) {

        if (other==id) return 0;
        
        int limit=0;
        
        // Limit is id shifted by 32768 or 32767, e.g. id=100 gives limit=-32667, id=-5 gives
        // limit=32763.
        if (id<0) {
            limit=id+Math.abs(Short.MIN_VALUE);
        } else {
            limit=id-Math.abs(Short.MAX_VALUE);
        }
        
        if (id<0) {
            // For id=-5, values up to -5 and from 32764 up count as compatible; -4 does not.
            if (other<=id || other>limit) return +1;
            return -1;
        } else {
            // For id=100, values from -32667 up to 100 count as compatible; 101 does not.
            if (other>=limit && other<=id) return +1;
            return -1;
        }
    }
    
}
