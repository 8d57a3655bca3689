package org.dorterix.file.high.gist;

/** 各タイプのインデックスのノード上に置かれるエントリー
 */
public abstract class Entry{

/** 指定された述語を満足する可能性を調べる．
 @param p	述語
 @return	満足しないことが有り得なければ true
 */
    public abstract boolean isConsistent(Predicate p);

/** 圧縮する．デフォルトは非圧縮なので自分自身をそのまま返す．
 @return	圧縮されたエントリー
 */
    public Entry compress(){
	// Non-compressing entry types rely on this default, so compress() and uncompress() return the
	// same object and a round trip costs nothing.
	return this;
    }

/** 展開する．デフォルトは自分自身をそのまま返す．
 @return	展開されたエントリー
 */
    public Entry uncompress(){
	// This mirrors compress(): the entry is handed back as is, so callers must not assume they get
	// a distinct copy.
	return this;
    }

/** エントリーの指すポインター（サブツリー・ノードなど）を得る．
 @return	ポインター
 */
    protected abstract Pointer getPointer();

/** ポインター（サブツリーへの参照など）を設定する．
 @param p	ポインター
 */
    protected abstract void setPointer(Pointer p);

/** 述語を取り出す．
 @return	述語
 */
    public abstract Predicate getPredicate();

/** エントリーの指す述語を設定する．
 @param p	述語
 */
    public abstract void setPredicate(Predicate p);

/** 二つのエントリーの等価性を調べる．
 @param el	比較するエントリー
 @return	等価な場合には true
 */
    public abstract boolean equal(Entry el);
}
