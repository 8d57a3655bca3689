package org.dorterix.file.high.gist;

/** ポインターはサブツリーなど，指定されたもの一つを指し示すオブジェクトである．
 */
public abstract class Pointer{

/** 等価性を調べる．
 @return	等価なら true
 */
    public abstract boolean equal(Pointer p);
}
