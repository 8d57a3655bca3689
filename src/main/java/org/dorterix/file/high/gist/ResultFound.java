package org.dorterix.file.high.gist;

/** search の結果得られた一つの該当データに対してインターフェースを提供する．
 */
public interface ResultFound{

/** 一つの結果に対して行う．
 @param ctx	GiST の中の現在の位置を表す検索コンテキスト
 @param addr	該当のポインター
 @return	検索を続けたい時は true を返す．
 */
    public boolean gotResult(SearchContext ctx, Pointer addr);
}
