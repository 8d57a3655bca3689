/*
 * Holds per-level resume positions, letting a search stopped by its callback continue from there.
 */
package org.dorterix.file.high.gist;

import java.util.ArrayList;

/** GiST Tree を検索する際の現在位置を示す．
 */
public class SearchContext{
    /**
     * Protected, so only package code such as Tree.search creates contexts.
     */
    protected SearchContext(){
    }

/** 各レベルで次に調べるエントリーの位置（葉では条件にあうエントリーが見つかった位置+1，その上では検索中の部分木の位置）
 */
    protected ArrayList<Integer> current = new ArrayList();
}
