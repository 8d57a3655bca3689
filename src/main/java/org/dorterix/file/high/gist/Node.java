package org.dorterix.file.high.gist;

import org.dorterix.file.DatabaseException;
import org.dorterix.file.FileAccessException;
import org.dorterix.file.low.TransactionFailureException;

/** GiST の Nodeを定義する．
 このクラスの派生クラスは，ノードの長さ，エントリーの値などを実装する必要がある．
 */
public abstract class Node{

/** ノードのレベルを返す．
 @return	ノードのレベル
 */
    public abstract int getLevel();

/** ノード中の指定された位置のエントリーを返す．
 @param num	番号 (>=0)
 @return	エントリー
 */
    public abstract Entry getEntry(int num);

/** 指定された位置にエントリーを設定する．
 @param num	設定位置 (>=0)
 @param ent	エントリー
 */
    public abstract void setEntry(int num, Entry ent);

/** ノード中から指定された位置のエントリーを削除する．
 @param num	削除位置 (>=0)
 */
    public abstract void removeEntry(int num);

/** ノードにエントリーを追加する．
 @param e	追加するエントリー
 */
    public abstract void addEntry(Entry e);

/** 新しいエントリーを指定された位置に挿入する場合のペナルティー（コスト）を計算する．
 @param num	挿入位置 (0 - length-1)
 @param e	コストを計算したい新しいエントリー
 @return	コスト（このノードが受け持つのが不都合ならば大きい値）
 */
    public abstract int cost(int num, Entry e);

/** 親ノードへのポインターを得る．
 @return	親ノードへのポインター
 */
    public abstract Pointer getParent();

/** このノードへのポインターを得る．
 @return	ノードへのポインター
 */
    public abstract Pointer getPointer();

/** ノードの長さを返す．
 @return	ノードの長さ
 */
    public abstract int length();

/** ノード上のエントリーの述語全体をまとめた述語
 @return	ノードの述語全体
 */
    public abstract Predicate union();

/** Node を分割する．
 @param factory	ノードファクトリー
 @return	分割された2つのノードの配列．
 */
    public abstract Node[] pickSplit(NodeFactory factory) throws FileAccessException,DatabaseException,TransactionFailureException;

/** 他のノードのエントリーを本ノードに追加する．
 @param nd	追加したい他ノード
 */
    public abstract void mergeWith(Node nd);

/** このノードが葉か否かを返す．
 @return	葉の場合は true
 */
    protected abstract boolean isLeaf();

/** このノードがルートか否かを返す．
 @return	ルートの場合は true
 */
    protected abstract boolean isRoot();

/** ノードのレベルを設定する．
 @param level	レベル (0 は葉)
 */
    protected abstract void setLevel(int level);

/** 親ノードへのポインターを設定する．
 @param parent	親ノードへの参照
 */
    protected abstract void setParent(Pointer parent);
}
