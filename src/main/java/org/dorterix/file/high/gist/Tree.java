package org.dorterix.file.high.gist;

import org.dorterix.Debug;
import org.dorterix.file.DatabaseException;
import org.dorterix.file.FileAccessException;
import org.dorterix.file.FileOperationException;
import org.dorterix.file.high.Address;
import org.dorterix.file.high.DuplicateNotAllowedException;
import org.dorterix.file.high.IndexKeyOverflowException;

/** GiST構成を受けもつクラス．
 GiST の構成を決定するために，それに必要なメソッドなどを提供する．
 特定のデータ構造を前提としない．
 */
public abstract class Tree{
    protected NodeFactory factory = null;

/** インスタンスを作る
 */
    public Tree(NodeFactory nodeFactory){
	this.factory = nodeFactory;
    }

/** ルートノードへのポインタを返す．
 @return	ルートノードへのポインター
 */
    protected abstract Pointer getRootNode();

/** ルートノードへのポインタを設定する．
 @param point	ルートノードへのポインター
 */
    protected abstract void setRootNode(Pointer point) throws DatabaseException,FileAccessException,FileOperationException;

/** このインデックスが順序性を提供するのかを示す．
 @return	順序性を提供するならば true を返す
 */
    public abstract boolean isOrdered();

/** 指定された述語に対し，GiST を検索し，結果を onResults に渡す．
 @return	検索が最後まで続けられた場合は true
 */
    public boolean search(Predicate p,ResultFound onResults) throws DatabaseException,FileAccessException,FileOperationException{
	SearchContext ctx = new SearchContext();
	// A fresh context starts every level at entry 0, so the whole tree is scanned.
	return searchSubTree(getRootNode(),p,onResults,ctx,0);
    }
/** 指定された位置から，指定された述語に対し GiST を検索し，結果を onResults に渡す．
 @return	検索が最後まで続けられた場合は true
 */
    public boolean search(Predicate p, SearchContext start, ResultFound onResults) throws DatabaseException,FileAccessException,FileOperationException{
	// A non-null context continues from the positions it recorded; a null one searches from the
	// start.
	if(start != null)
	    return searchSubTree(getRootNode(),p,onResults,start,0);
	else{
	    SearchContext ctx = new SearchContext();
	    return searchSubTree(getRootNode(),p,onResults,ctx,0);
	}
    }

/** 部分木の検索を行う．
 @return	検索を続ける場合は true を返す
 */
    protected boolean searchSubTree(Pointer ptr, Predicate p, ResultFound onResults, SearchContext ctx, int level) throws DatabaseException,FileAccessException,FileOperationException{
	int i = 0;
	// When this level was recorded before, resume after the last matched entry instead of at 0.
	if(ctx.current.size() > level)
	    i = ctx.current.get(level);
	Node n = factory.load(ptr);
	for(;i < n.length();i++){
	    Entry e = n.getEntry(i);
	    if(e.isConsistent(p)){
		// The first match at a new depth appends a slot, so the list length always equals the
		// number of levels entered.
		if(ctx.current.size() <= level) //carry over previous num
		    ctx.current.add(i+1);
		// Store i+1 before calling back, so a stopped search later resumes at the following
		// entry; a subtree stores i, so that it is resumed where its own levels stopped.
		ctx.current.set(level,n.isLeaf() ? i+1 : i);

		boolean ok;
		if(n.isLeaf()){
		    ok = onResults.gotResult(ctx,e.getPointer());
		}else{
		    ok = searchSubTree(e.getPointer(),p,onResults,ctx,level+1);
		    // A finished subtree drops its slot, so the next sibling subtree starts at entry 0
		    // instead of reusing a stale position.
		    if(ok && ctx.current.size() > level+1) //current finished first loop
			ctx.current.remove(level+1);
		}
		// Stopping keeps every slot in ctx, so passing the same context to search() continues from
		// here.
		if(!ok)
		    return false;
	    }
	}
	return true;
    }
/** 与えられたデータインデックスを挿入する．
 @param p	処理する述語
 @param ptr	挿入するポインター
 @param onDuplicates	デュプリケートした場合の処理
 @return	登録したエントリー (null の場合Warningがある場合なので要注意)
 */
    public Entry insert(Predicate p, Pointer ptr, DuplicateHandling onDuplicates) throws DatabaseException,FileOperationException,FileAccessException{
	Entry e = factory.newEntry(p,ptr);
	// The path is picked by lowest cost, so the duplicate check below only sees this one leaf.
	Node n = chooseSubTree(getRootNode(),p,ptr,e);
	Address adr = (Address) ptr;
	Debug.getInstance().println("Tree.insert() now insert address (low "+Long.toString(adr.low)+")");
	int duplicateAt = -1;
	//check duplicate: an entry of the leaf with the same key, whatever it points to
	for(int i = 0;i < n.length();i++){
	    Entry existingE = n.getEntry(i);
	    // The last one wins, so REPLACE overwrites that one when several already exist.
	    if(existingE.isConsistent(p)){
		duplicateAt = i;
	    }
	}
	if(duplicateAt >= 0){
	    switch(onDuplicates){
	    case RAISE_ERROR:
		throw new DuplicateNotAllowedException("insert");
	    // WARN leaves the tree untouched and returns null instead of the entry.
	    case WARN:
		//do nothing when already exists
		//caller must check this Entry's validity
		return null;
	    case REPLACE:
	    case IGNORE:
		//continue
	    }
	}
	factory.startUpdate(n);
	if(onDuplicates == DuplicateHandling.REPLACE && duplicateAt >= 0)
	    n.setEntry(duplicateAt,e);	//replace the duplicate
	else{
	    n.addEntry(e);	//add when no duplicate, or even if duplicate with IGNORE
	    factory.keyAdded();
	}
	// Only an overflow triggers a split; an underflow after an insert is treated as success.
	boolean ok = factory.save(n) != NodeFactory.SAVE_OVERFLOW;
	if(ok){
	    factory.endUpdate(n);
	    adjustTree(n,null);
	}else{
	    //Split the Node
	    Node [] nodes = split(n);
	    // Both halves go up so the parent gets its bounds updated and a new entry for the second
	    // half.
	    adjustTree(nodes[0],nodes[1]);
	}
	return e;
    }

/** 更新中のノードを分割し，両方を保存する．
 @param n	保存があふれたノード
 @return	分割された2つのノード
 */
    protected Node[] split(Node n) throws DatabaseException,FileOperationException,FileAccessException{
	Node [] nodes = n.pickSplit(factory);
	factory.save(nodes[0]);
	factory.endUpdate(nodes[0]);
	factory.startUpdate(nodes[1]);
	factory.save(nodes[1]);
	factory.endUpdate(nodes[1]);
	// the children moved to the new node get it as their parent
	setParentOfChildren(nodes[1]);
	return nodes;
    }

/** 子ノードの親ポインターを設定し直す．
 @param n	親ノード
 */
    protected void setParentOfChildren(Node n) throws DatabaseException,FileOperationException,FileAccessException{
	if(n.isLeaf())
	    return;
	for(int i = 0;i < n.length();i++){
	    Node child = factory.load(n.getEntry(i).getPointer());
	    if(child.getParent() == null || !child.getParent().equal(n.getPointer())){
		factory.startUpdate(child);
		child.setParent(n.getPointer());
		factory.save(child);
		factory.endUpdate(child);
	    }
	}
    }

/** GiST を再均衡化する
 @param n1	調整対象のノード
 @param n2	分割で生じたもう一つのノード
 */
    protected void adjustTree(Node n1, Node n2) throws DatabaseException,FileOperationException,FileAccessException{
	// For a non-root node, refresh its parent entry's predicate and then walk up toward the root.
	if(!n1.isRoot()){
	    Pointer p = n1.getParent();
	    Node parent = factory.load(p);
	    // The parent entry is set anew after a split, and widened when it does not cover the
	    // node any more; with no change, the ancestors are left as they are.
	    Entry union = factory.newEntry(n1.union(),n1.getPointer());
	    boolean changed = (n2 != null);
	    for(int i = 0;i < parent.length();i++){
		if(parent.getEntry(i).getPointer().equal(n1.getPointer()) && parent.cost(i,union) != 0)
		    changed = true;
	    }
	    if(!changed)
		return;
	    factory.startUpdate(parent);
	    for(int i = 0;i < parent.length();i++){
		Entry e = parent.getEntry(i);
		if(e.getPointer().equal(n1.getPointer()))
		    e.setPredicate(n1.union());
	    }
	    // A split child adds one entry to the parent, and that may overflow the parent in turn.
	    if(n2 != null){
		Entry e = factory.newEntry(n2.union(),n2.getPointer());
		parent.addEntry(e);
	    }
	    boolean ok = factory.save(parent) != NodeFactory.SAVE_OVERFLOW;
	    if(!ok){
		//Split the Node
		Node [] nodes = split(parent);
		adjustTree(nodes[0],nodes[1]);
		// The recursive split already adjusted the ancestors, so the call below must not run
		// as well.
		return;
	    }
	    factory.endUpdate(parent);
	    // Predicates change all the way up, so the parent's own entry in its parent is refreshed.
	    adjustTree(parent,null);
	}else if(n2 != null){
	    //split caused rise of the root
	    Node newRoot = factory.newNode(this);
	    // A split of the root creates a new root that holds exactly two entries, one level up,
	    // so the tree grows one level.
	    newRoot.setLevel(n1.getLevel()+1);
	    factory.startUpdate(newRoot);
	    Entry e = factory.newEntry(n1.union(),n1.getPointer());
	    newRoot.addEntry(e);
	    e = factory.newEntry(n2.union(),n2.getPointer());
	    newRoot.addEntry(e);
	    int result = factory.save(newRoot);
	    factory.endUpdate(newRoot);
	    if(result == NodeFactory.SAVE_OVERFLOW)
		throw new IndexKeyOverflowException("insert");
	    setRootNode(newRoot.getPointer());
	    setParentOfChildren(newRoot);
	}
    }

/** 追加先となる葉ノードを選択する
 @param start	このサブツリーから選択
 @return	選択したノード
 */
    protected Node chooseSubTree(Pointer start, Predicate p, Pointer ptr, Entry e) throws DatabaseException,FileAccessException,FileOperationException{
	Node current = factory.load(start);
	if(current.isLeaf())
	    return current;
	// Ties keep the earliest entry, because only a strictly lower cost replaces the choice.
	int minPenalty = Integer.MAX_VALUE;
	Pointer chosen = null;
	for(int i = 0;i < current.length();i++){
	    if(current.cost(i,e) < minPenalty){
		chosen = current.getEntry(i).getPointer();
		minPenalty = current.cost(i,e);
	    }
	}
	if(chosen != null){
	    return chooseSubTree(chosen,p,ptr,e);
	}
	// An internal node with no entries, or with every cost at Integer.MAX_VALUE, yields null.
	return null;
    }

/** Entryが存在するべき leaf を返す．なければ null．
 */
    protected Node findLeaf(Pointer subTree, Entry target)
	throws DatabaseException,FileAccessException,FileOperationException{
	Node current = factory.load(subTree);
	if(current.isLeaf()){
	    for(int i = 0;i < current.length();i++){
		if(current.getEntry(i).equal(target))
		    return current;
	    }
	    return null;
	}
	for(int i = 0;i < current.length();i++){
	    // Shared bounds may put the entry below either of two children, so each consistent one
	    // is searched.
	    if(current.getEntry(i).isConsistent(target.getPredicate())){
		Node leaf = findLeaf(current.getEntry(i).getPointer(),target);
		if(leaf != null)
		    return leaf;
	    }
	}
	return null;
    }

/** 指定された述語にマッチするエントリーのおおよその位置を返す．
 @return	位置
 */
    public long getPosition(Predicate p) throws DatabaseException,FileAccessException,FileOperationException{
	return searchPositionSubTree(getRootNode(),p,0);
    }
/** 部分木内のおおよその位置を返す
 下位の位置はノード長の3/4を掛けて加算する
 @return	該当するエントリーまでの位置
 */
    protected long searchPositionSubTree(Pointer ptr, Predicate p, int level) throws DatabaseException,FileAccessException,FileOperationException{
	Node n = factory.load(ptr);
	for(int i = 0;i < n.length();i++){
	    Entry e = n.getEntry(i);
	    if(e.isConsistent(p)){
		if(n.isLeaf())
		    return i;
		long subPos = searchPositionSubTree(e.getPointer(),p,level+1);
		// A lower position is scaled by 3/4 of the node length. For example i=2, subPos=4, length
		// 8 gives 2+4*8*3/4 = 26.
		return i+subPos*n.length()*3L/4L;
	    }
	}
	// When no entry is consistent, the position reads as 0.
	return 0L;
    }

/** 指定されたエントリーを削除する．
 @param e	削除するエントリー
 */
    public void delete(Entry e) throws DatabaseException,FileAccessException,FileOperationException{
	//find leaf to delete from
	Node n = findLeaf(getRootNode(),e);
	// When no leaf is found, delete() returns quietly and nothing changes.
	if(n == null){
	    return;
	}
	factory.startUpdate(n);
	//remove Entry from this leaf
	for(int i = 0;i < n.length();i++){
	    if(n.getEntry(i).equal(e)){
		n.removeEntry(i);
		// the next entry moved down to i
		i--;
		factory.keyRemoved();
	    }
	}

	//merge or split this leaf to others
	int ok = factory.save(n);
	factory.endUpdate(n);
	// The root may hold too few entries, so it is never merged.
	if(ok == NodeFactory.SAVE_UNDERFLOW && !n.isRoot()){
	    mergeSplit(n);
	}else
	    //condense Tree to balance
	    condenseTree(n);
    }


/** 指定されたノードの兄弟ノードを返す．
 @param target	兄弟を探したいノード
 @return	兄弟ノード
 */
    protected Node getSibling(Node target) throws DatabaseException,FileOperationException,FileAccessException{
	Entry result = null;
	if(!target.isRoot()){
	    Node parent = factory.load(target.getParent());
	    Entry toTarget = null;
	    for(int i = 0;i < parent.length();i++){
		Entry e = parent.getEntry(i);
		if(e.getPointer().equal(target.getPointer()))
		    toTarget = e;
	    }
	    // The sibling is the entry other than the target that costs least to absorb the target's
	    // entry.
	    int cost = Integer.MAX_VALUE;
	    for(int i = 0;i < parent.length();i++){
		Entry e = parent.getEntry(i);
		if(!e.getPointer().equal(target.getPointer()) && parent.cost(i,toTarget) < cost){
		    cost = parent.cost(i,toTarget);
		    result = e;
		}
	    }
	}
	if(result != null)
	    return factory.load(result.getPointer());
	return null;
    }

/** マージ・分割されたノードを親に登録し直し，親を再均衡化する．
 @param containerPtr	親ノードへのポインター
 @param old	親から外すノード
 @param nodes	親に登録し直すノード
 */
    protected void saveSplit(Pointer containerPtr, Node old, Node[] nodes) throws FileAccessException,DatabaseException,FileOperationException{
	Node container = factory.load(containerPtr);
	factory.startUpdate(container);
	//modify parent
	for(int i = 0;i < container.length();i++){
	    Entry e = container.getEntry(i);
	    if(e.getPointer().equal(old.getPointer()) || e.getPointer().equal(nodes[0].getPointer())){
		container.removeEntry(i);
		i--;
	    }
	}
	for(int i = 0;i < nodes.length;i++){
	    Entry e = factory.newEntry(nodes[i].union(),nodes[i].getPointer());
	    container.addEntry(e);
	}
	//save modified parent, then go on up the tree
	int result = factory.save(container);
	if(result == NodeFactory.SAVE_OVERFLOW){
	    Node [] halves = split(container);
	    adjustTree(halves[0],halves[1]);
	    return;
	}
	factory.endUpdate(container);
	if(result == NodeFactory.SAVE_UNDERFLOW && !container.isRoot())
	    mergeSplit(container);
	else
	    condenseTree(container);
    }

/** 兄弟ノードとマージし，あふれたら再度分割．空になったノードは親から外して削除する．
 */
    protected void mergeSplit(Node current) throws DatabaseException,FileOperationException,FileAccessException{
	Node toMerge = getSibling(current);
	if(toMerge == null){
	    condenseTree(current);
	    return;
	}
	// The current node's entries move into the sibling, and the merged sibling is saved.
	factory.startUpdate(toMerge);
	toMerge.mergeWith(current);
	setParentOfChildren(toMerge);
	Node [] nodes = { toMerge };
	if(factory.save(toMerge) == NodeFactory.SAVE_OVERFLOW)
	    //merged is still too big
	    //Split the Node
	    nodes = split(toMerge);
	else
	    factory.endUpdate(toMerge);
	saveSplit(current.getParent(),current,nodes);
	factory.removeNode(current);
    }

/** ノード削除後の再均衡化
 @param n	再均衡化を要求しているノード
 */
    protected void condenseTree(Node n) throws FileAccessException,DatabaseException,FileOperationException{
	// Condensing stops at the root. A root left with a single child is dropped, and that child
	// becomes the root with no parent.
	if(n.isRoot()){
	    if(!n.isLeaf() && n.length() == 1){
		//make the only child as a root
		setRootNode(n.getEntry(0).getPointer());
		Node newRoot = factory.load(getRootNode());
		factory.startUpdate(newRoot);
		newRoot.setParent(null);	//turn as the root
		factory.save(newRoot);
		factory.endUpdate(newRoot);
		factory.removeNode(n);
	    }
	    return;
	}
	Node current = factory.load(n.getParent());
	factory.startUpdate(current);
	for(int i = 0;i < current.length();i++){
	    Entry e = current.getEntry(i);
	    if(e.getPointer().equal(n.getPointer()))
		e.setPredicate(n.union());
	}
	int result = factory.save(current);
	factory.endUpdate(current);
	// Changes go up one level per call until the root is reached.
	if(result == NodeFactory.SAVE_UNDERFLOW && !current.isRoot())
	    mergeSplit(current);	//merge or split
	else
	    condenseTree(current);
    }
}
