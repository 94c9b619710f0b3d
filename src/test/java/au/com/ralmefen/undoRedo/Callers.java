package au.com.ralmefen.undoRedo;

import javax.swing.JTree;
import javax.swing.event.UndoableEditEvent;
import javax.swing.tree.TreeNode;
import javax.swing.undo.UndoableEdit;

/**
 * What the tests do as a caller of the manager: post an edit, read the tree's rows, select a row.
 */
class Callers {

	static <E extends UndoableEdit> E post(UndoRedoManager manager, E edit) {
		// The manager itself is the event source. The edit is returned so the caller keeps a
		// handle for frame markers or later changes.
		manager.undoableEditHappened(new UndoableEditEvent(manager, edit));
		return edit;
	}

	/** The labels of the root's children, without HTML tags, joined by " | ". */
	static String rows(UndoRedoManager manager) {
		TreeNode root = (TreeNode) manager.getTree().getModel().getRoot();
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < root.getChildCount(); i++) {
			rows.append(i > 0 ? " | " : "").append(root.getChildAt(i).toString().replaceAll("<[^>]*>", ""));
		}
		return rows.toString();
	}

	static void select(UndoRedoManager manager, String label) {
		JTree tree = manager.getTree();
		// Only rows visible in the tree are searched, compared after their tags are removed.
		for (int i = 0; i < tree.getRowCount(); i++) {
			if (tree.getPathForRow(i).getLastPathComponent().toString().replaceAll("<[^>]*>", "").equals(label)) {
				tree.setSelectionRow(i);
				return;
			}
		}
		// On failure, the message lists the root's rows to show what was there.
		throw new AssertionError("No row " + label + " in " + rows(manager));
	}
}
