package org.dorterix.file.high.gist;

/** デュプリケート発生時の処理を指定する．
 */
public enum DuplicateHandling{
/** 例外を発生させる．
 */
    RAISE_ERROR,
    /** 登録／置き換えは行わない
     */
    WARN,
    /** 登録／置き換えを行う
     */
    REPLACE,
    /** 登録を行う．
     * 既にデータがある場合，ユニークキーの条件を失う．
     */
    IGNORE
}
