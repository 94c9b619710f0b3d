/*
 * Tests edits that extend UndoRedoEdit against a manager. An edit's description must reach
 * whichever IDisplayText component the manager holds when its row is selected, and the manager
 * must reject a display that is not a Component. Frame markers returned by posted edits drive
 * cancel, syncToLastSuccessfull and disposeOfRollBack. After cancel, the tree and undo state
 * return to what they were before the edit. The caller must still take back its own change to the
 * document.
 */
package au.com.ralmefen.undoRedo;

import static au.com.ralmefen.undoRedo.Callers.post;
import static au.com.ralmefen.undoRedo.Callers.rows;
import static au.com.ralmefen.undoRedo.Callers.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import javax.swing.JLabel;
import javax.swing.undo.AbstractUndoableEdit;

import org.junit.Test;

/**
 * Edits that extend UndoRedoEdit: their descriptions in the caller's display, and rollback frames.
 */
public class UndoRedoEditTest {

	/**
	 * Shared by every Add in a test; each edit changes it at construction, undo and redo.
	 */
	private final StringBuilder doc = new StringBuilder();

	/**
	 * Applies its text when built, so posting it records work already done.
	 */
	class Add extends UndoRedoEdit {
		final String text;

		Add(String text) {
			this.text = text;
			description = "adds " + text + " to the document";
			doc.append(text);
		}

		public void undo() {
			super.undo();
			// Cuts from the end, which is correct only while edits are undone in reverse order of
			// being added.
			doc.setLength(doc.length() - text.length());
		}

		public void redo() {
			super.redo();
			doc.append(text);
		}

		/**
		 * Row labels are built from this name, such as "Undo add 1".
		 */
		public String getPresentationName() {
			return "add " + text;
		}
	}

	/**
	 * JLabel supplies the Component side the manager checks for, and its text is what the test
	 * reads back.
	 */
	static class Label extends JLabel implements IDisplayText {
	}

	@Test
	public void selectionShowsTheEditsDescriptionInTheCallersDisplay() {
		Label label = new Label();
		UndoRedoManager manager = new UndoRedoManager(null, label, false);
		post(manager, new Add("1"));
		post(manager, new Add("2"));
		select(manager, "Undo add 1");
		assertEquals("adds 1 to the document", label.getText());
		select(manager, "Undo add 2");
		assertEquals("adds 2 to the document", label.getText());

		Label other = new Label();
		// Swapping the display sends later descriptions, including the branch row's, to the new
		// component only.
		manager.setTextDisplayComponent(other);
		manager.undo();
		select(manager, " Branch to Redo add 2");
		assertEquals("adds 2 to the document", other.getText());

		// Has no Component behind it, so both the setter and the constructor refuse it, each with
		// its own message.
		IDisplayText notAComponent = text -> { };
		assertEquals("textDisplayComponent must extend from Component.",
				assertThrows(IllegalArgumentException.class, () -> manager.setTextDisplayComponent(notAComponent)).getMessage());
		assertEquals("textComponent must extend from Component.",
				assertThrows(IllegalArgumentException.class, () -> new UndoRedoManager(null, notAComponent, false)).getMessage());
	}

	/** Posts an edit and, as a caller whose work failed, cancels it and takes back its change. */
	private void postAndCancel(UndoRedoManager manager, String text) {
		Add edit = post(manager, new Add(text));
		// Cancel restores the manager's tree but not the document, so the next line removes the
		// text by hand.
		manager.cancel(edit.getFrameMarker());
		doc.setLength(doc.length() - text.length());
	}

	@Test
	public void cancelAndSyncPutBackTheTreeBeforeAndAfterTheEdit() {
		UndoRedoManager manager = new UndoRedoManager(null, null, true);
		postAndCancel(manager, "1");
		assertEquals("", rows(manager));
		assertFalse(manager.canUndo());

		Long k1 = post(manager, new Add("1")).getFrameMarker();
		manager.syncToLastSuccessfull(k1);
		// With its frame disposed, k1 can no longer be cancelled or synced, as the later
		// assertions show.
		manager.disposeOfRollBack(k1);
		postAndCancel(manager, "2");
		assertEquals("Undo add 1", rows(manager));
		postAndCancel(manager, "3");
		assertEquals("Undo add 1", rows(manager));

		Add four = post(manager, new Add("4"));
		manager.syncToLastSuccessfull(four.getFrameMarker());
		assertEquals("Undo add 4 | Undo add 1", rows(manager));
		manager.undo();
		assertEquals(" Branch to Redo add 4 | Undo add 1", rows(manager));
		assertEquals("1", doc.toString());

		// The undo got a frame of its own: cancelling it puts back the edit as done.
		manager.cancel(four.getFrameMarker());
		doc.append("4");
		assertEquals("Undo add 4 | Undo add 1", rows(manager));
		assertTrue(manager.canUndo());
		assertFalse(manager.canRedo());
		manager.undo();
		assertEquals("1", doc.toString());

		assertEquals("Could not cancel action. Frame was null",
				assertThrows(RuntimeException.class, () -> manager.cancel(k1)).getMessage());
		assertEquals("Could not sync to last successfull action. Frame was null",
				assertThrows(RuntimeException.class, () -> manager.syncToLastSuccessfull(k1)).getMessage());
		// The manager was built with true here, and a plain AbstractUndoableEdit, which lacks
		// ICanBeRolledBack, is refused when posted.
		assertTrue(assertThrows(RuntimeException.class, () -> post(manager, new AbstractUndoableEdit()))
				.getMessage().contains("does not implement ICanBeRolledBack"));
	}
}
