/*
 * Keeps the display data for a branch node in an undo/redo tree: the length of its longest path,
 * the node at the end of that path, and a label suffix. updateDisplayMessage walks the children in
 * order and reads each sub-branch's stored depth and deepest node, so sub-branches must be updated
 * before their parent. toString and the description methods then rely on the stored deepest node.
 */
package au.com.ralmefen.undoRedo;

import java.util.Enumeration;

import javax.swing.undo.UndoableEdit;

public class BranchDefaultMutableTreeNode extends UndoRedoTreeNode implements IHaveDescription {

	private int maxDepth = 0;

	private UndoRedoTreeNode deepestNode = null;

	public BranchDefaultMutableTreeNode(BranchUndoRedo userObject) {
		super(userObject);
	}

	// return values: 0 = no children or dead, 1 = re-done, -1 = not re-done
	protected static int isFirstChildReDone(BranchDefaultMutableTreeNode node) {
		// Follows first children down through nested branches until it reaches a plain node, and
		// that node's state decides the result.
		if (node.getChildCount() > 0) {
			UndoRedoTreeNode firstChild = (UndoRedoTreeNode) node.getFirstChild();
			if (firstChild instanceof BranchDefaultMutableTreeNode) {
				return isFirstChildReDone((BranchDefaultMutableTreeNode) firstChild);
			} else {
				UndoRedo undoRedo = (UndoRedo) firstChild.getUserObject();
				if (undoRedo.isDead()) {
					return 0;
				}
				if (undoRedo.canRedo() || undoRedo.isUndo()) {
					return -1;
				}
				return 1;
			}
		} else {
			return 0;
		}
	}

	public String toString() {
		String rtn = super.toString();
		// If the deepest node can no longer redo, the whole branch is marked as replayed.
		// Otherwise only a replayed first child adds the single prefix.
		if (getDeepestNode() != null && !((UndoRedo) getDeepestNode().getUserObject()).canRedo()) {
			rtn = UndoRedo.HTML_START + UndoRedo.escapeHTML(UndoRedo.ALL_REDONE_PREFIX)
					+ UndoRedo.escapeHTML(rtn);
		} else if (isFirstChildReDone(this) > 0) {
			rtn = UndoRedo.HTML_START + UndoRedo.escapeHTML(UndoRedo.REDONE_PREFIX)
					+ UndoRedo.escapeHTML(rtn);
		}
		return rtn;
	}

	public UndoRedoTreeNode getDeepestNode() {
		return deepestNode;
	}

	public void setDeepestNode(UndoRedoTreeNode deepestNode) {
		this.deepestNode = deepestNode;
	}

	public int getMaxDepth() {
		return maxDepth;
	}

	public void setMaxDepth(int maxDepth) {
		this.maxDepth = maxDepth;
	}

	public void getDescription(IDisplayText textDisplay, UndoRedoTreeNode undoRedoTreeNode) {
		if (undoRedoTreeNode != this) {
			throw new IllegalArgumentException(
					" UndoRedoTreeNode argument is not the node for this BranchNode.");
		}

		// Hands off to the edit at the end of the longest path, so updateDisplayMessage must have
		// set the deepest node first.
		undoRedoTreeNode = getDeepestNode();
		UndoRedo undoRedo = (UndoRedo) undoRedoTreeNode.getUserObject();
		UndoableEdit edit = undoRedo.getUndoableEdit();
		if (edit instanceof IHaveDescription) {
			((IHaveDescription) edit).getDescription(textDisplay, undoRedoTreeNode);
		}
	}

	public void cancelGetDescription() {
		UndoRedoTreeNode undoRedoTreeNode = getDeepestNode();
		UndoableEdit edit = ((UndoRedo) undoRedoTreeNode.getUserObject()).getUndoableEdit();
		if (edit instanceof IHaveDescription) {
			((IHaveDescription) edit).cancelGetDescription();
		}
	}

	public void updateDisplayMessage() {
		int nodeCount = 0;
		int depth = 0;
		UndoRedoTreeNode deepestNode = null;
		String presentationName = "";
		Enumeration<UndoRedoTreeNode> ce = children();
		while (ce.hasMoreElements()) {
			UndoRedoTreeNode cn = ce.nextElement();
			if (cn instanceof BranchDefaultMutableTreeNode) {
				BranchDefaultMutableTreeNode branchTreeNode = (BranchDefaultMutableTreeNode) cn;
				BranchUndoRedo subBranch = (BranchUndoRedo) cn.getUserObject();
				// A sub-branch counts from the plain nodes seen before it, e.g. 2 nodes then a
				// branch of depth 3 gives depth 5.
				if (branchTreeNode.getMaxDepth() + nodeCount > depth) {
					depth = branchTreeNode.getMaxDepth() + nodeCount;
					presentationName = subBranch.getBranchSuffix();
					deepestNode = branchTreeNode.getDeepestNode();
				}
			} else {
				UndoRedo subNode = (UndoRedo) cn.getUserObject();
				// Plain nodes win ties with >=, while sub-branches need a strict >, so at equal
				// depth a later plain node replaces an earlier branch; e.g. a branch of depth 1
				// followed by one plain node leaves that plain node as deepest.
				if (++nodeCount >= depth) {
					depth = nodeCount;
					presentationName = subNode.getRedoPresentationName();
					deepestNode = cn;
				}
			}
		}
		BranchUndoRedo branchUndoRedo = (BranchUndoRedo) getUserObject();
		branchUndoRedo.setBranchSuffix(presentationName);
		setMaxDepth(depth);
		setDeepestNode(deepestNode);
	}
}
