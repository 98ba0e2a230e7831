/*
 * A generic tree node holding one value and a mutable child list, which callers fill directly
 * through getChildren.
 */
package tw.com.ralvotra.utility;

import java.util.ArrayList;

public class SyTreeNode<T> {
    private T mData;
    private ArrayList<SyTreeNode<T>> mChildren = new ArrayList<>();

    public SyTreeNode(T data) {
        this.mData = data;
    }

    public T getData() {
        return this.mData;
    }

    public ArrayList<SyTreeNode<T>> getChildren() {
        return this.mChildren;
    }
}
