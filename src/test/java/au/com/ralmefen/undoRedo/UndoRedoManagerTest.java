/*
 * Posts plain AbstractUndoableEdits that append to a shared StringBuilder and checks the manager's
 * recording, undo, redo and branch rules through the document's text and the tree's row labels.
 * Rows are found and selected by their stripped label, and processUndoRedoCommand then moves the
 * document to the selected row. JUnit builds a new instance for each test, so every test starts
 * with an empty document and a fresh manager.
 */
package au.com.ralmefen.undoRedo;

import static au.com.ralmefen.undoRedo.Callers.post;
import static au.com.ralmefen.undoRedo.Callers.rows;
import static au.com.ralmefen.undoRedo.Callers.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.undo.AbstractUndoableEdit;

import org.junit.Test;

/**
 * The manager's recording, undo/redo, branch and label rules, with plain edits on a StringBuilder.
 */
public class UndoRedoManagerTest {

	private final StringBuilder doc = new StringBuilder();

	private final UndoRedoManager manager = new UndoRedoManager();

	/** Appends its text when done or redone, cuts it from the end when undone. */
	class Type extends AbstractUndoableEdit {
		final String text;

		/**
		 * Read by isSignificant on each call, so a test can flip it after the edit is posted.
		 */
		boolean significant = true;

		/**
		 * The text is appended before posting, so the manager records an edit that is already
		 * done.
		 */
		Type(String text) {
			this.text = text;
			doc.append(text);
		}

		public void undo() {
			super.undo();
			doc.setLength(doc.length() - text.length());
		}

		public void redo() {
			super.redo();
			doc.append(text);
		}

		public String getPresentationName() {
			return "type " + text;
		}

		public boolean isSignificant() {
			return significant;
		}
	}

	private Type type(String text) {
		return post(manager, new Type(text));
	}

	/** x, y, w; undo w; a, z; then Enter on "Undo type x": all undone, w and a-z in branches. */
	private void undoToXAfterBranching() {
		// Trace: "xyw", undo gives "xy", then a and z give "xyaz". The new edits close the redo
		// path and leave w in a branch. Enter on the x row then undoes everything, down to and
		// including x.
		type("x");
		type("y");
		type("w");
		manager.undo();
		type("a");
		type("z");
		assertEquals("xyaz", doc.toString());
		assertFalse(manager.canRedo());
		select(manager, "Undo type x");
		manager.processUndoRedoCommand();
		assertEquals("", doc.toString());
	}

	@Test
	public void redoFollowsTheBranchesOneStepAtATime() {
		undoToXAfterBranching();
		assertFalse(manager.canUndo());
		assertTrue(manager.canRedo());
		// Redo replays the path last taken, x, y, a, z, and not the undone w. The fifth call
		// leaves "xyaz" unchanged.
		for (String expected : new String[] { "x", "xy", "xya", "xyaz", "xyaz" }) {
			manager.redo();
			assertEquals(expected, doc.toString());
		}
		assertFalse(manager.canRedo());
		manager.undo();
		manager.undo();
		assertEquals("xy", doc.toString());
		assertTrue(manager.canRedo());
		// A new edit after undo drops the pending redo of a and z from the redo path.
		type("k");
		assertEquals("xyk", doc.toString());
		assertFalse(manager.canRedo());
	}

	@Test
	public void branchLeadsToItsDeepestNodeCountingTheNodesBeforeASubBranch() {
		undoToXAfterBranching();
		BranchDefaultMutableTreeNode head = (BranchDefaultMutableTreeNode) ((TreeNode) manager.getTree()
				.getModel().getRoot()).getChildAt(0);
		// The depth of 4 includes the nodes before the sub-branch that holds a and z.
		assertEquals(4, head.getMaxDepth());
		UndoRedoTreeNode subBranch = (UndoRedoTreeNode) head.getDeepestNode().getParent();
		// The sub-branch is a separate node, yet equalsComplement reports it equal to the head.
		assertTrue(subBranch != head && UndoRedoManager.equalsComplement(head, subBranch));
		assertEquals(" Branch to Redo type z", rows(manager));
		select(manager, " Branch to Redo type z");
		manager.processUndoRedoCommand();
		assertEquals("xyaz", doc.toString());
	}

	@Test
	public void blockedOrBusyManagerDoesNothing() {
		type("a");
		manager.setBlocked(true);
		assertTrue(manager.isBusyOrBlocked());
		manager.undo();
		assertEquals("a", doc.toString());
		manager.setBlocked(false);
		manager.undo();
		assertEquals("", doc.toString());
		manager.setBlocked(true);
		manager.redo();
		assertEquals("", doc.toString());
		manager.setBlocked(false);

		// An edit reported while the manager is busy redoing is dropped, and so is a nested undo.
		final AtomicInteger busyCalls = new AtomicInteger();
		// Posting appends "b" to an empty document. The later redo runs this override while the
		// manager is busy, so the nested undo does nothing. The constructor of c still appends to
		// the document, giving "bc", but the manager does not record c.
		post(manager, new Type("b") {
			public void redo() {
				super.redo();
				if (manager.isBusy()) {
					busyCalls.incrementAndGet();
				}
				manager.undo();
				post(manager, new Type("c"));
			}
		});
		manager.undo();
		manager.redo();
		assertEquals(1, busyCalls.get());
		assertEquals("bc", doc.toString());
		assertFalse(rows(manager).contains("type c"));
	}

	@Test
	public void deadEditOnThePathMarksTheRestUnreachableAndNothingRuns() {
		type("p");
		Type q = type("q");
		type("r");
		// After die, q cannot be undone, so the undo path to p is blocked before anything runs and
		// the document stays "pqr".
		q.die();
		select(manager, "Undo type p");
		manager.processUndoRedoCommand();
		assertEquals("pqr", doc.toString());
		TreeNode root = (TreeNode) manager.getTree().getModel().getRoot();
		assertEquals("<HTML>Undo type r", root.getChildAt(0).toString());
		assertEquals("<HTML><STRIKE>Undo type q", root.getChildAt(1).toString());
		// Rows below the dead edit are struck through and also greyed as unreachable.
		assertEquals("<HTML><STRIKE><FONT COLOR=\"GRAY\">Undo type p", root.getChildAt(2).toString());
	}

	@Test
	public void labelsShowInsignificantAndRedoneEntriesAndEscapeHTML() {
		Type x = type("x");
		x.significant = false;
		type("y");
		TreeNode root = (TreeNode) manager.getTree().getModel().getRoot();
		// Rows are newest first, so the insignificant x sits in the second row and is shown in
		// grey.
		assertEquals("<HTML><FONT COLOR=\"GRAY\">Undo type x", root.getChildAt(1).toString());
		x.significant = true;

		manager.undo();
		manager.undo();
		manager.redo();
		// The branch's first entry is redone, its deepest one is not.
		assertEquals("<HTML>Undo type x", root.getChildAt(0).toString());
		// One redo re-applies x. The branch row for y gets one "&gt;" marker.
		assertEquals("<HTML> &gt;  Branch to Redo type y", root.getChildAt(1).toString());
		manager.redo();
		TreeNode branch = root.getChildAt(2);
		assertTrue(branch.toString().startsWith("<HTML> &gt;&gt;  Branch to"));
		assertEquals("<HTML> &gt; Redo type y", branch.getChildAt(1).toString());

		// Escapes all five of the characters <, >, &, " and ' to entities.
		assertEquals("a&lt;b &amp; &#034;c&#034; &#039;d&#039;&gt;", UndoRedo.escapeHTML("a<b & \"c\" 'd'>"));
	}

	@Test
	public void callersEnterActionAndPreferredWidthAreUsed() {
		final AtomicInteger entered = new AtomicInteger();
		UndoRedoManager withEnter = new UndoRedoManager(new AbstractAction("callersEnter") {
			public void actionPerformed(ActionEvent e) {
				entered.incrementAndGet();
			}
		}, null, false);
		JTree tree = withEnter.getTree();
		Object name = tree.getInputMap(JComponent.WHEN_FOCUSED).get(KeyStroke.getKeyStroke("ENTER"));
		// Runs whatever action ENTER is bound to on the tree, which here is the caller's action.
		tree.getActionMap().get(name).actionPerformed(new ActionEvent(tree, 0, "ENTER"));
		assertEquals(1, entered.get());

		DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer) tree.getCellRenderer();
		renderer.setLeafIcon(null);
		assertSame(renderer, renderer.getTreeCellRendererComponent(tree, "", false, false, true, 0, false));
		withEnter.setPreferredDisplayWidth(300);
		// The renderer's preferred width follows the set display width but never falls below 20,
		// so 5 gives 20.
		assertEquals(300, renderer.getPreferredSize().width);
		withEnter.setPreferredDisplayWidth(5);
		assertEquals(20, renderer.getPreferredSize().width);
	}
}
