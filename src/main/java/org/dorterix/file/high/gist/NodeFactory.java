package org.dorterix.file.high.gist;

import org.dorterix.file.DatabaseException;
import org.dorterix.file.FileAccessException;
import org.dorterix.file.FileOperationException;
import org.dorterix.file.low.TransactionFailureException;

/** GiST のノードの作成・読み込み・保存・削除などを行う．
 */
public abstract class NodeFactory{

/** 保存に成功したことを返す．
 */
    public static final int SAVE_OK = 1;

/** ノードがあふれたことを示す．
 */
    public static final int SAVE_OVERFLOW = 2;

/** ノードのエントリーが少なすぎることを示す．
 */
    public static final int SAVE_UNDERFLOW = 3;

/** 指定されたポインターを基にノードをロードし，ノードを返す．
 @param ptr	ノードへのポインター
 @return	ノード
 */
    public abstract Node load(Pointer ptr) throws FileAccessException,DatabaseException,FileOperationException;

/** キーとポインターのペアを得て，Entry を作る．
 @param key	キー
 @param addr	実データへのポインター
 @return	Entry
 */
    public abstract Entry newEntry(Predicate key, Pointer addr);

/** 新しく Node を作成する．
 @param tr	ノードを置くツリー
 @return	新しいノード
 */
    public abstract Node newNode(Tree tr) throws FileAccessException,DatabaseException,TransactionFailureException;

/** 指定されたノードを削除する．
 @param nd	削除するノード
 */
    public abstract void removeNode(Node nd) throws FileAccessException,TransactionFailureException,DatabaseException;

/** 指定されたノードをセーブする．
 @param nd	セーブしたいノード
 @return	SAVE_OK, SAVE_OVERFLOW, SAVE_UNDERFLOW のいずれか
 */
    public abstract int save(Node nd) throws FileAccessException;

/** ノードの更新を開始する．
 @param nd	更新するノード
 */
    public abstract Node startUpdate(Node nd) throws DatabaseException,FileAccessException,FileOperationException;

/** ノードの更新を終了する．
 @param nd	更新したノード
 */
    public abstract Node endUpdate(Node nd);

/** 現在の登録キー数を加算する．
 */
    public abstract void keyAdded();

/** 現在の登録キー数を減算する．
 */
    public abstract void keyRemoved();

/** 置かれた全エントリーの数を返す．
 @return	エントリーの数
 */
    public abstract long getCount() throws DatabaseException,FileAccessException,FileOperationException;

/** このインデックスのページ数を返す．
 @return	ページ数
 */
    public abstract long getPageCount() throws DatabaseException,FileAccessException,FileOperationException;

/** 関連する全エントリーの数を返す．
 @return	エントリーの数
 */
    public abstract long getRelatedCount() throws DatabaseException,FileAccessException,FileOperationException;

/** 関連するページ数を返す．
 @return	ページ数
 */
    public abstract long getRelatedPageCount() throws DatabaseException,FileAccessException,FileOperationException;

/** デュプリケートの時の処理方法を返す．
 @return	処理方針
 */
    public abstract DuplicateHandling getDuplicateHandling() throws DatabaseException,FileAccessException,FileOperationException;
}
