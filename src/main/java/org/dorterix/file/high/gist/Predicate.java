package org.dorterix.file.high.gist;

/** 部分木に置かれたものを表す述語を持つための特殊なクラス．
 */
public abstract class Predicate{
}
