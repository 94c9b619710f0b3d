/*
 * Runs the demo's main on the Swing event thread, then drives its text field and key bindings as a
 * user would, checking the field's text, the manager's tree rows and its description pane after
 * each step. Typed characters reach the field as KEY_TYPED events. Shortcuts are looked up in a
 * component's input map, and the bound action is called directly. Each UI change goes through
 * invokeAndWait, so the assertion after it sees its result. Descriptions load in the background
 * and are polled with waitFor instead.
 */
package au.com.ralmefen.test.undoRedo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import au.com.ralmefen.undoRedo.UndoRedoManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Drives the demo program as its main starts it, through its own text field and key bindings.
 */
public class UndoRedoDemoTest
{
    /**
     * Set during the test and read by the helpers, so type, select and row work only once these
     * have been assigned.
     */
    private JTextField field;
    private JTree tree;
    private JTextArea descriptionPane;

    @Test
    public void demoRecordsUndoesRedoesAndSwitchesBranches() throws Exception
    {
        // invokeAndWait lets the demo build its windows before the lookups below search for them
        // by title.
        SwingUtilities.invokeAndWait(() -> UndoRedoTest.main(new String[0]));
        JFrame frame = (JFrame) window("UndoRedo Manager Test");
        JComponent panel = (JComponent) frame.getContentPane().getComponent(0);
        field = find(panel, JTextField.class);
        assertTrue(find(panel, JTextArea.class).getText().startsWith(" This is a simple test panel"));
        // Typed events and shortcuts below are aimed at a focused field, so the test waits until
        // the demo has given it focus.
        waitFor(() -> field.isFocusOwner());

        // Each character becomes its own insert edit, so one undo takes back just 'c'.
        type("abc");
        assertEquals("abc", field.getText());
        press(panel, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, "control Z");
        assertEquals("ab", field.getText());
        press(panel, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, "control Y");
        assertEquals("abc", field.getText());
        press(panel, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, "control Z");
        press(panel, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, "control Z");
        // Two undos leave "a". Typing now inserts 'X' at offset 1, giving "aX" and pushing the
        // undone 'b' and 'c' into a branch.
        type("X");
        assertEquals("aX", field.getText());

        JDialog dialog = (JDialog) window("UndoRedo Tree display");
        UndoRedoManager manager = find(dialog, UndoRedoManager.class);
        tree = manager.getTree();
        descriptionPane = (JTextArea) manager.getTextDisplayComponent();
        // Rows are newest first: the X insert, then the branch named by its deepest edit 'c', then
        // the 'a' insert.
        assertEquals("Undo INSERT 'X' at offset:1", row(0));
        assertEquals(" Branch to Redo INSERT 'c' at offset:2", row(1));
        assertEquals("Undo INSERT 'a' at offset:0", row(2));

        press(panel, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, "control shift Z");
        assertTrue(dialog.isVisible());
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // The expected point is the screen centre less half the dialog's size, so the shortcut
        // both shows and centres the dialog.
        assertEquals(new Point((screen.width - dialog.getWidth()) / 2, (screen.height - dialog.getHeight()) / 2),
                dialog.getLocation());

        // Selecting another node at once cancels the first load: no error text from its thread.
        select(0);
        assertEquals("Loading description...", descriptionPane.getText());
        select(2);
        // Two hundred milliseconds after the second selection, the pane still shows the loading
        // text, and nothing from the dropped load has replaced it.
        Thread.sleep(200);
        assertEquals("Loading description...", descriptionPane.getText());
        waitFor(() -> descriptionPane.getText().equals("   After this UNDO the text restored\n to its initial value."));
        select(0);
        waitFor(() -> descriptionPane.getText().equals("   After this UNDO the text will be\na"));
        select(1);
        waitFor(() -> descriptionPane.getText().equals("After this REDO the text will be\nabc"));
        // Enter on the branch row moves the document from "aX" to "abc", undoing X and redoing b
        // and c.
        press(tree, JComponent.WHEN_FOCUSED, "ENTER");
        assertEquals("abc", field.getText());
        // After R, the top row is the undo of 'c', which matches the text "abc".
        press(tree, JComponent.WHEN_FOCUSED, "R");
        assertEquals("Undo INSERT 'c' at offset:2", row(0));
        JComponent dialogRoot = dialog.getRootPane();
        // The dialog's own root pane carries the same undo and redo bindings as the demo panel.
        press(dialogRoot, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, "control Z");
        assertEquals("ab", field.getText());
        press(dialogRoot, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, "control Y");
        assertEquals("abc", field.getText());

        press(dialogRoot, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, "ESCAPE");
        assertFalse(dialog.isVisible());
    }

    private static Window window(String title)
    {
        for (Window w : Window.getWindows())
        {
            // Windows that are neither Frame nor Dialog compare as null, and title.equals(null) is
            // false, so they never match.
            if (title.equals(w instanceof Frame ? ((Frame) w).getTitle()
                    : w instanceof Dialog ? ((Dialog) w).getTitle() : null))
                return w;
        }
        // Fails the test at once rather than returning null to the cast at the call site.
        throw new AssertionError("No window " + title);
    }

    /**
     * Searches depth first, in component order, testing each child before its descendants. It
     * returns the first match, or null when the subtree holds none.
     */
    private static <T> T find(Container c, Class<T> type)
    {
        for (Component child : c.getComponents())
        {
            if (type.isInstance(child))
                return type.cast(child);
            if (child instanceof Container)
            {
                T found = find((Container) child, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private void type(String text) throws Exception
    {
        for (char c : text.toCharArray())
        {
            // KEY_TYPED events need VK_UNDEFINED as the key code and the character as the key
            // char. Waiting on each one records the edits in typing order.
            SwingUtilities.invokeAndWait(() -> field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED,
                    System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c)));
        }
    }

    private static void press(JComponent c, int condition, String stroke) throws Exception
    {
        // Resolves the stroke to its action name in the map for the given condition, then runs
        // that action on the event thread without a real key event.
        Object name = c.getInputMap(condition).get(KeyStroke.getKeyStroke(stroke));
        SwingUtilities.invokeAndWait(() -> c.getActionMap().get(name)
                .actionPerformed(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, stroke)));
    }

    private void select(int row) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(row));
    }

    private String row(int row)
    {
        // Strips tags and the apostrophe entity, so "<HTML>Undo INSERT &#039;X&#039; at offset:1"
        // compares as "Undo INSERT 'X' at offset:1".
        return tree.getPathForRow(row).getLastPathComponent().toString()
                .replaceAll("<[^>]*>", "").replace("&#039;", "'");
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException
    {
        // Polls up to 50 times at 100 ms, about five seconds in all. The final assertion turns a
        // timeout into a failure.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }
}
