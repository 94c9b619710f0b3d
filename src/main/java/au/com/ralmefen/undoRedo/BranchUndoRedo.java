/*
 * Represents a branch point in the undo/redo tree, labelled with a suffix that names where the
 * branch leads. Each instance wraps the one shared BranchUndoableEdit, and all of its presentation
 * names read " Branch to ".
 */
package au.com.ralmefen.undoRedo;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoableEdit;

public class BranchUndoRedo extends UndoRedo {

	public static final UndoableEdit BRANCH_UNDOABLE_EDIT = new BranchUndoableEdit();

	private String branchSuffix = "...";

	public BranchUndoRedo() {
		super(BRANCH_UNDOABLE_EDIT);
	}

	public boolean equalsComplement(Object complement) {
		if (!(complement instanceof BranchUndoRedo)) {
			return false;
		}
		// Instances built by the constructor share BRANCH_UNDOABLE_EDIT, so any two of them match
		// here whatever their direction.
		if (this.edit != ((UndoRedo) complement).edit) {
			return false;
		}
		return true;
	}

	public void setBranchSuffix(String name) {
		if (name == null) {
			throw new IllegalArgumentException("Suffix cannot be null.");
		}
		this.branchSuffix = name;
	}

	public String getBranchSuffix() {
		// The HTML marker lets a later escapeHTML call strip it rather than escape the text a
		// second time.
		return UndoRedo.HTML_START + UndoRedo.escapeHTML(branchSuffix);
	}

	public String toString() {
		return UndoRedo.HTML_START + UndoRedo.escapeHTML(super.toString())
				+ UndoRedo.escapeHTML(branchSuffix);
	}

	public UndoRedo getComplement() {
		UndoRedo undoRedo = null;
		try {
			// Unlike UndoRedo, the copy keeps the same direction flag.
			undoRedo = (UndoRedo) this.clone();
		} catch (CloneNotSupportedException ce) {
			throw new RuntimeException("Clone not supported!!", ce);
		}
		return undoRedo;
	}

	public static class BranchUndoableEdit extends AbstractUndoableEdit {

		public static final String PresentationName = " Branch to ";

		private BranchUndoableEdit() {
			super();
		}

		public String getPresentationName() {
			return PresentationName;
		}

		public String getUndoPresentationName() {
			return getPresentationName();
		}

		public String getRedoPresentationName() {
			return getPresentationName();
		}
	}
}
