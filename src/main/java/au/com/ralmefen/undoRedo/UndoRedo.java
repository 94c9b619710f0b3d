/*
 * Wraps an UndoableEdit with a direction flag, so one edit can appear as an undo step and, through
 * getComplement, as its redo step. Undo and redo availability combine that flag with the edit's
 * own state. toString builds an HTML label whose styling shows whether the step is dead,
 * unreachable, insignificant or already replayed. escapeHTML passes already-formatted text through
 * unescaped when it starts with the HTML marker.
 */
package au.com.ralmefen.undoRedo;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class UndoRedo implements UndoableEdit, Cloneable {

	protected UndoableEdit edit;

	/**
	 * True when this entry stands for undoing the edit, false when it stands for redoing it.
	 */
	private boolean undo = true;

	private boolean unreachable = false;

	public static String HTML_START = "<HTML>";

	public static String REDONE_PREFIX = " > ";

	public static String ALL_REDONE_PREFIX = " >> ";

	public static String DEAD_FORMAT = "<STRIKE>";

	public static String UNREACHABLE_FORMAT = "<STRIKE><FONT COLOR=\"GRAY\">";

	public static String INSIGNIFICANT_FORMAT = "<FONT COLOR=\"GRAY\">";

	public UndoRedo(UndoableEdit edit) {
		super();
		if (edit == null) {
			throw new IllegalArgumentException("UndoableEdit cannot be null.");
		}
		this.edit = edit;
	}

	public UndoableEdit getUndoableEdit() {
		return edit;
	}

	public boolean equalsComplement(Object obj) {
		if (obj == null || !(obj instanceof UndoRedo)) {
			return false;
		}
		UndoRedo complement = (UndoRedo) obj;
		// A complement is the same edit object with the opposite direction, as getComplement
		// produces.
		if (this.edit != complement.edit) {
			return false;
		}
		if (this.undo == complement.undo) {
			return false;
		}
		return true;
	}

	public Object clone() throws CloneNotSupportedException {
		// Object.clone is shallow, so the copy shares the wrapped edit with the original.
		return super.clone();
	}

	public boolean isUndo() {
		return undo;
	}

	public boolean isUnreachable() {
		return unreachable;
	}

	public void setUnreachable() {
		this.unreachable = true;
	}

	public UndoRedo getComplement() {
		UndoRedo undoRedo = null;
		try {
			undoRedo = (UndoRedo) this.clone();
		} catch (CloneNotSupportedException ce) {
			throw new RuntimeException("Clone not supported!!", ce);
		}
		undoRedo.undo = !undoRedo.undo;
		return undoRedo;
	}

	public void undo() throws CannotUndoException {
		edit.undo();
	}

	public boolean canUndo() {
		return undo && edit.canUndo();
	}

	public void redo() throws CannotRedoException {
		edit.redo();
	}

	public boolean canRedo() {
		return !undo && edit.canRedo();
	}

	public boolean isDead() {
		// Whether the entry is dead depends only on the wrapped edit, not on the direction flag.
		return !edit.canRedo() && !edit.canUndo();
	}

	public void die() {
		edit.die();
	}

	public boolean addEdit(UndoableEdit anEdit) {
		// Returning false keeps each wrapper a single step that never absorbs another edit.
		return false;
	}

	public boolean replaceEdit(UndoableEdit anEdit) {
		return false;
	}

	public boolean isSignificant() {
		return edit.isSignificant();
	}

	public String getPresentationName() {
		return edit.getPresentationName();
	}

	public String getUndoPresentationName() {
		return edit.getUndoPresentationName();
	}

	public String getRedoPresentationName() {
		return edit.getRedoPresentationName();
	}

	public String toString() {
		String prefix = "";
		String format = "";
		if (isDead() || isUnreachable()) {
			if (isDead()) {
				format = DEAD_FORMAT;
			}
			if (isUnreachable()) {
				// This is checked after the dead case, so an entry that is both dead and
				// unreachable gets the unreachable style.
				format = UNREACHABLE_FORMAT;
			}
		} else {
			if (!isSignificant()) {
				format = INSIGNIFICANT_FORMAT;
			}
		}
		String presentationName = "";
		if (undo) {
			presentationName = getUndoPresentationName();
		} else {
			if (!isDead()) {
				// A redo entry that is not dead but can no longer redo has been replayed, so it
				// gets the " > " prefix.
				prefix = canRedo() ? "" : REDONE_PREFIX;
			}
			presentationName = getRedoPresentationName();
		}
		return HTML_START + format + UndoRedo.escapeHTML(prefix)
				+ UndoRedo.escapeHTML(presentationName);
	}

	public static String escapeHTML(String input) {
		if (input == null) {
			input = "";
		}
		// Text that already starts with HTML_START, in any letter case, is returned with the
		// marker removed and nothing escaped; e.g. "<html>a<b" gives "a<b".
		if (input.toUpperCase().startsWith(HTML_START)) {
			return input.substring(HTML_START.length());
		}
		StringBuffer buf = new StringBuffer(input);
		for (int i = 0; i < buf.length(); i++) {
			char c = buf.charAt(i);
			if (c == '<') {
				buf.setCharAt(i, '&');
				buf.insert(i + 1, "lt;");
				// Skip the inserted entity text so its '&' is not escaped again, e.g. "<" becomes
				// "&lt;" and i moves past all four characters.
				i += 3;
			} else if (c == '&') {
				// Each branch moves i forward by the entity length minus one, and the loop step
				// covers the last character; e.g. "&" becomes "&amp;" and all five characters are
				// skipped.
				buf.setCharAt(i, '&');
				buf.insert(i + 1, "amp;");
				i += 4;
			} else if (c == '>') {
				buf.setCharAt(i, '&');
				buf.insert(i + 1, "gt;");
				i += 3;
			} else if (c == '"') {
				buf.setCharAt(i, '&');
				buf.insert(i + 1, "#034;");
				i += 5;
			} else if (c == '\'') {
				buf.setCharAt(i, '&');
				buf.insert(i + 1, "#039;");
				i += 5;
			}
		}
		return buf.toString();
	}
}
