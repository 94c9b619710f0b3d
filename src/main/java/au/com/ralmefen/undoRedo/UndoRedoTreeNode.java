package au.com.ralmefen.undoRedo;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.undo.UndoableEdit;

/**
 * A default tree node to back the tree model for the nodes of the UndoRedoTree.
 * The node holds an UndoRedo object, or a String for the root node.
 */
public class UndoRedoTreeNode extends DefaultMutableTreeNode implements Cloneable {

    /**
     * Construct an UndoRedoTreeNode with no data
     */
    public UndoRedoTreeNode() {}

    /**
     * Construct an UndoRedoTreeNode given the data
     *
     * @param undoRedo the information that this node holds
     */
    public UndoRedoTreeNode(Object undoRedo) {
        super(undoRedo, true);
    }

    /**
     * Get the UndoableEdit associated with the UndoRedo object for this node
     */
    public UndoableEdit getUndoableEdit() {
        UndoableEdit rtn = null;
        // Yields null for the root, whose user object is a String.
        if (userObject instanceof UndoRedo) {
            rtn = ((UndoRedo) userObject).getUndoableEdit();
        }
        return rtn;
    }

    /**
      * String representation of this node including all its descendants
      */
    public String toFullString() {
        String msg = "";
        if ( userObject instanceof String ) {
            // Root node
            msg += " Root Node \n";
        } else {
            // Any non-String user object is cast to UndoRedo, so a node with no data would fail
            // here.
            msg += "UndoRedoTreeNode containing "+((UndoRedo)userObject).getPresentationName()+"\n";
        }
        if ( children != null ) {
            Enumeration e = children.elements();
            while ( e.hasMoreElements() ) {
                UndoRedoTreeNode urtn = (UndoRedoTreeNode)e.nextElement();
                msg += urtn.toFullString();
            } // end while
        } // end if
        return msg;
    } // public String toFullString()

    @Override
    public Object clone() {
        // DefaultMutableTreeNode.clone makes a shallow copy with no parent or children and the
        // same user object, so the subtree is rebuilt below.
        UndoRedoTreeNode treeNode = (UndoRedoTreeNode)super.clone();
        // Clone the children too
        if ( children != null ) {
            treeNode.children = new Vector(children.size());
            Enumeration e = children.elements();
            while ( e.hasMoreElements() ) {
                UndoRedoTreeNode next = (UndoRedoTreeNode)e.nextElement();
                // Each child is cloned recursively, so the copy shares no node with the original
                // tree, only the UndoRedo user objects.
                UndoRedoTreeNode child = (UndoRedoTreeNode)next.clone();
                // Parent links point into the copy, keeping getParent and getPath consistent
                // there.
                child.setParent(treeNode);
                treeNode.children.add(child);
            } // end while
        } else {
            // A node that had no children still gets an empty vector.
            treeNode.children = new Vector();
        }
        return treeNode;
    } // public Object clone()

} // public class UndoRedoTreeNode extends DefaultMutableTreeNode
