/*
 * Demonstrates an undo/redo tree manager on one text field. A panel with a read-only help area and
 * an input field listens for the field's undoable edits, wraps each document edit so it can
 * describe the text it leaves behind, and forwards it to an UndoRedoManager. Keyboard actions call
 * the manager's undo and redo, and show or hide a non-modal dialog that holds the manager
 * component. The inner edit wrapper passes all undo behaviour to the wrapped document event and
 * builds its description on a background thread, which a later cancel interrupts. main sets the
 * static frame first, because the panel's constructor uses it as the dialog owner.
 */
package au.com.ralmefen.test.undoRedo;

import au.com.ralmefen.undoRedo.BranchDefaultMutableTreeNode;
import au.com.ralmefen.undoRedo.IDisplayText;
import au.com.ralmefen.undoRedo.IHaveDescription;
import au.com.ralmefen.undoRedo.UndoRedo;
import au.com.ralmefen.undoRedo.UndoRedoManager;
import au.com.ralmefen.undoRedo.UndoRedoTreeNode;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class UndoRedoTest extends JPanel  implements UndoableEditListener
{

    /** Creates new form UndoRedoTest */
    public UndoRedoTest()
    {
        // Components must exist before doSetup, which reads inputField's document and fills
        // descriptionTextArea.
        initComponents();
        doSetup();
    }

    @Override
    public boolean requestFocusInWindow()
    {
        // Forwards focus to the input field so that typing, and the ancestor key bindings set on
        // this panel, start working as soon as main asks for focus.
        return inputField.requestFocusInWindow();
    }

    protected void doSetup()
    {
        // The manager must exist before the listener is registered, because every edit is
        // forwarded to it; it is also the component placed in the dialog below.
        undoRedoManager = new UndoRedoManager();

        PlainDocument doc = (PlainDocument) inputField.getDocument(); // plain document just for this test.
        // From here on each insert or remove in the field reaches undoableEditHappened after the
        // document has changed, so the wrapper can read the new text.
        doc.addUndoableEditListener(this);

        descriptionTextArea.setText(description);

        // set up the display to show the undoRedoManager instance.
        undoRedoDialog = new JDialog(UndoRedoTest.mainFrame, "UndoRedo Tree display", false);
        // UndoRedoManager is added as a Swing component, so the dialog shows the manager itself as
        // its tree display.
        undoRedoDialog.add(undoRedoManager);
        // Sizes the content pane rather than the dialog, so pack yields an 800x600 content area
        // plus the window decorations.
        undoRedoDialog.getRootPane().getContentPane().setPreferredSize(new Dimension(800, 600));

        undoRedoDialog.pack();

        // Must run after the dialog is built, because it installs bindings on the dialog's root
        // pane.
        setKeyboardMappings();
    }
    private JDialog undoRedoDialog;
    // Action to undo last edit. bind it to ctrl+Z
    private Action undoAction = new AbstractAction("undoAction")
    {   public void actionPerformed(ActionEvent evt) {undoRedoManager.undo();}};
    // Action to redo next. bind it to ctrl+Y
    private Action redoAction = new AbstractAction("redoAction")
    {   public void actionPerformed(ActionEvent evt) {undoRedoManager.redo();}};
    // Action to show dialog. bind it to ctrl+shift+Z
    private Action showUndoRedoDialogAction = new AbstractAction("showUndoRedoDialogAction")
    {
        public void actionPerformed(java.awt.event.ActionEvent evt)
        {
            // Centres the dialog on each show; for example, a 1920x1080 screen and an 810x640
            // dialog give a location of (555, 220).
            Dimension size = undoRedoDialog.getSize();
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            undoRedoDialog.setLocation((screen.width - size.width)/2, (screen.height - size.height)/2);
            undoRedoDialog.setVisible(true);
        }
    };
    private Action hideUndoRedoDialogAction = new AbstractAction("hideUndoRedoDialogAction")
    {
        public void actionPerformed(java.awt.event.ActionEvent evt)
        {
            // Hides the dialog without disposing it, so the same dialog and manager are reused on
            // the next Ctrl+Shift+Z.
            undoRedoDialog.setVisible(false);
        }
    };
    /**
     * set up the keyboard mappings for ctrl+Z, ctrl+Y and ctrl+shift+Z, and
     * for Escape in the undoRedoDialog.
     */
    protected void setKeyboardMappings()
    {
        // ctrl+Z, ctrl+Y and ctrl+shift+Z
        InputMap im = new InputMap();
        // Each key stroke maps to the action's NAME, and the ActionMap below uses the same NAME as
        // its key, so both maps must stay in step if a name changes.
        im.put(KeyStroke.getKeyStroke("control shift Z"), showUndoRedoDialogAction.getValue(Action.NAME));
        im.put(KeyStroke.getKeyStroke("control Z"), undoAction.getValue(Action.NAME));
        im.put(KeyStroke.getKeyStroke("control Y"), redoAction.getValue(Action.NAME));
        ActionMap am = new ActionMap();
        am.put(this.showUndoRedoDialogAction.getValue(Action.NAME), showUndoRedoDialogAction);
        am.put(redoAction.getValue(Action.NAME), redoAction);
        am.put(undoAction.getValue(Action.NAME), undoAction);
        // Making the panel's existing map the parent keeps its earlier bindings working when a key
        // stroke is not bound here.
        im.setParent(getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT));
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets the keys fire while the input field, a child of
        // this panel, has focus.
        setInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, im);
        am.setParent(getActionMap());
        setActionMap(am);

        // escape ends show undoRedo dialog
        im = new InputMap();
        // The dialog gets its own maps so that Escape closes it and undo and redo keep working
        // while the dialog, not the panel, has focus.
        im.put(KeyStroke.getKeyStroke("ESCAPE"), hideUndoRedoDialogAction.getValue(Action.NAME));
        im.put(KeyStroke.getKeyStroke("control Z"), undoAction.getValue(Action.NAME));
        im.put(KeyStroke.getKeyStroke("control Y"), redoAction.getValue(Action.NAME));
        am = new ActionMap();
        am.put(hideUndoRedoDialogAction.getValue(Action.NAME), hideUndoRedoDialogAction);
        am.put(redoAction.getValue(Action.NAME), redoAction);
        am.put(undoAction.getValue(Action.NAME), undoAction);
        // As on the panel, the root pane's earlier bindings stay reachable through the parent
        // link.
        im.setParent(undoRedoDialog.getRootPane().getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT));
        undoRedoDialog.getRootPane().setInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, im);
        am.setParent(undoRedoDialog.getRootPane().getActionMap());
        undoRedoDialog.getRootPane().setActionMap(am);
    }
    /**
     * Help text shown in the read-only area; license is a static field, so it is already set when
     * this instance field is built.
     */
    private String description = " This is a simple test panel for the UndoRedo Manager.\n" +
            " Type some text into the text box below.\n" +
            " Use Ctrl+Z to undo and Ctrl+Y to redo the typing.\n \n" +
            " To show the UndoRedo tree press Ctrl+Shift+Z\n" +
            " Select any node to redo/undo to that point.\n \n"+
            " The description shown next to the UndoRedo tree is prepared on a background thread.\n" +
            " There is a one second delay in showing the description.\n" +
            " As you change nodes the background thread for the previous node is cancelled \n" +
            " and a new thread started for the newly selected node.\n" + 
            " In a real application you would probably use a java.util.concurrent.ExecutorService for this\n" +
            " in conjunction with FutureTalker which is available from www.sample-widgets.example\n\n\n" +
            " See the companion article at www.sample-widgets.example for further information on the UndoRedoManager." +
            " Copyright (c) 2006  Sample Widgets Inc.\n" +
            " Sample State.  All rights reserved.\n\n" +
            " Subject to the Licence below, use of this software is free for commerical use.\n " + license;

    /**
     * Receives each edit from the field's document and passes it to the manager, wrapped when it
     * is a document event so the tree can show its text.
     */
    public void undoableEditHappened(UndoableEditEvent undoableEditEvent)
    {
        // Wrap document edits in a DefaultDocumentUndoableEdit so the
        // UndoRedoManager can show a description of the text for each edit.
        UndoableEdit undoableEdit = undoableEditEvent.getEdit();
        // Edits of any other type reach the manager unchanged.
        if (undoableEdit instanceof AbstractDocument.DefaultDocumentEvent)
        {
            // A new event keeps the original source but carries the wrapper in place of the raw
            // document event.
            undoableEditEvent = new UndoableEditEvent(undoableEditEvent.getSource(),
                                                new DefaultDocumentUndoableEdit((AbstractDocument.DefaultDocumentEvent)undoableEdit));
        }

        // The manager records the edit, which adds it to the tree shown in the dialog.
        undoRedoManager.undoableEditHappened(undoableEditEvent);
    }
    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    private void initComponents()//GEN-BEGIN:initComponents
    {
        // Lays out the help area above the input field in a single GridBag column.
        java.awt.GridBagConstraints gridBagConstraints;

        jScrollPane1 = new javax.swing.JScrollPane();
        descriptionTextArea = new javax.swing.JTextArea();
        inputField = new javax.swing.JTextField();

        setLayout(new java.awt.GridBagLayout());

        descriptionTextArea.setColumns(20);
        descriptionTextArea.setEditable(false);
        descriptionTextArea.setLineWrap(true);
        descriptionTextArea.setRows(5);
        descriptionTextArea.setWrapStyleWord(true);
        descriptionTextArea.setMinimumSize(new java.awt.Dimension(200, 200));
        // The help text sits inside a scroll pane because the text area wraps lines and can grow
        // taller than the panel.
        jScrollPane1.setViewportView(descriptionTextArea);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        // The help area takes all spare width and height (weights 1.0, fill BOTH).
        add(jScrollPane1, gridBagConstraints);

        inputField.setFocusCycleRoot(true);
        inputField.setVerifyInputWhenFocusTarget(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(9, 2, 7, 2);
        // The input field stretches only horizontally and keeps its own height, with small insets
        // above and below.
        add(inputField, gridBagConstraints);

    }//GEN-END:initComponents



    /**
    * @param args the command line arguments
    */
    public static void main(String[] args)
    {
        // The frame must be assigned before the panel is constructed, since doSetup passes it as
        // the dialog owner.
        UndoRedoTest.mainFrame = new javax.swing.JFrame();
        UndoRedoTest.panel = new UndoRedoTest();
        UndoRedoTest.mainFrame.setSize(600, 400);

        // The frame starts at 600x400.
        UndoRedoTest.mainFrame.add(panel);
        UndoRedoTest.mainFrame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
         // Both the default close operation and this listener end the process when the frame
         // closes.
         UndoRedoTest.mainFrame.addWindowListener(new java.awt.event.WindowAdapter()
        {

            @Override
            public void windowClosed(java.awt.event.WindowEvent evt)
            {
                System.exit(0);
            }
        });
        UndoRedoTest.mainFrame.setTitle("UndoRedo Manager Test");
        mainFrame.setVisible(true);
        // Focus is requested after the frame is visible, so the request goes to a displayable
        // field.
        panel.requestFocusInWindow();

    }
    private static JFrame mainFrame;

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JTextArea descriptionTextArea;
    private javax.swing.JTextArea descriptionTextArea1;
    private javax.swing.JTextField inputField;
    private javax.swing.JTextField inputField1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    // End of variables declaration//GEN-END:variables
    private UndoRedoManager undoRedoManager;
    private static UndoRedoTest panel;

    // Wraps a DefaultDocumentEvent and supplies a description of the document text.
    public class DefaultDocumentUndoableEdit
                 implements UndoableEdit, IHaveDescription
    {

        /**
         * Full document text right after this edit, read in the constructor; redo descriptions
         * show it, and undo descriptions read it from a sibling node.
         */
        private String current = "";
        private AbstractDocument.DefaultDocumentEvent defaultDocumentEvent;
        private DocumentEvent.EventType type;
        /**
         * Text that was inserted, read back from the document; it stays empty for removals, whose
         * text is no longer in the document.
         */
        private String deltaText = "";

        public DefaultDocumentUndoableEdit(
                        AbstractDocument.DefaultDocumentEvent docEvent)
        {
            defaultDocumentEvent = docEvent;
            type = defaultDocumentEvent.getType();
            try
            {

                // Because the listener runs after the change, current holds the new text; for
                // example, typing "d" into "abc" gives "abcd".
                current = docEvent.getDocument().getText(0, docEvent.getDocument().getLength());
                // For that insert, offset 3 and length 1 give deltaText "d".
                if (type != DocumentEvent.EventType.REMOVE)
                    deltaText =docEvent.getDocument().getText(docEvent.getOffset(), docEvent.getLength());
            }
            catch (BadLocationException bex)
            {
                // A bad offset leaves deltaText empty and puts the error text in current, so later
                // descriptions show the error.
                current = "Error getting current text: " + bex.getMessage();
            }
        }

        /** return true if edit can no longer be undone or redone.
         */
        public boolean isDead()
        {
            // True only when the wrapped event allows neither undo nor redo, for example after die
            // has been called.
            return !canRedo() && !canUndo();
        }
        /**
         * Volatile because getDescription and cancelGetDescription write it on the calling thread
         * while the loader thread reads it.
         */
        volatile Thread loadThread = null;

        /** get the description for this UndoableEdit.
         * The description is loaded on a background thread and shown
         * through the textDisplay.
         *
         * @param textDisplay an IDisplayText implementor used to display the description.
         * @param undoRedoTreeNode the UndoRedoTreeNode wrapping this UndoableEdit. Its
         * userObject is an UndoRedo object whose undo flag is used to form
         * the description for redo or undo.
         * @throws IllegalArgumentException if the passed treeNode doesn't refer to this UndoableEdit.
         */
        public void getDescription(final IDisplayText textDisplay, UndoRedoTreeNode undoRedoTreeNode)
        {
            // The node must wrap this very edit, because the description depends on the node's
            // position among its siblings.
            if (undoRedoTreeNode.getUndoableEdit() != this)
                throw new IllegalArgumentException(" UndoRedoTreeNode argument is not the node for this UndoableEdit.");

            // The node's user object must be an UndoRedo; any other type fails this cast here,
            // before any thread starts.
            final UndoRedo undoRedo = (UndoRedo) undoRedoTreeNode.getUserObject();
            final boolean undoFlag= undoRedo.isUndo();
            // A placeholder is shown at once, and the loader thread replaces it after its delay.
            textDisplay.setText("Loading description...");
            loadThread = new Thread(new Runnable()
            {
                public void run()
                {
                    // If cancelGetDescription ran before the thread started, loadThread is already
                    // null and the load is skipped.
                    if (loadThread == null) return; // already cancelled.
                    // simulate a time consuming load.
                    try
                    {


                        // An interrupt from cancelGetDescription during this sleep throws
                        // InterruptedException, which ends a cancelled load without touching the
                        // display.
                        Thread.sleep(1000); // delay 1 second
                        // Tested after the delay, so a node that died during the wait is reported
                        // as dead.
                        if (isDead())
                        {  // this edit can no longer be undone or redone.
                            textDisplay.setText("This node is dead.  Text after REDO was\n" + current);
                            return; // don't do anything else.
                        }

                        // If undoable edit is an undo we can't use our own text as is the case for a
                        // redo. Instead use the text of the next non-branch sibling; if there is
                        // none the text is restored to its initial value.
                        if (undoFlag)
                        {
                            // The IllegalStateException is caught by the Throwable handler below
                            // and shown as an error description.
                            if (!canUndo()) // should have been caught by isDead already. check just in case.
                                throw new IllegalStateException(" Found a redo UndoableEdit in an Undo treeNode.");
                            // Scans this node's later siblings in order, passing over branch
                            // nodes, and uses the first ordinary one.
                            final UndoRedoTreeNode parent  = (UndoRedoTreeNode) undoRedoTreeNode.getParent();
                            UndoRedoTreeNode nextUndo = (UndoRedoTreeNode) parent.getChildAfter(undoRedoTreeNode);
                            while (nextUndo!=null && nextUndo instanceof BranchDefaultMutableTreeNode)
                            {
                                nextUndo = (UndoRedoTreeNode) parent.getChildAfter(nextUndo);
                            }
                            if (nextUndo!=null)
                            {
                                // A sibling whose edit is not a DefaultDocumentUndoableEdit fails
                                // this cast, which the Throwable handler shows as an error.
                                DefaultDocumentUndoableEdit undoableEdit =
                                        (DefaultDocumentUndoableEdit) nextUndo.getUndoableEdit();
                                textDisplay.setText("   After this UNDO the text will be\n" + undoableEdit.current);


                            }
                            else
                                textDisplay.setText("   After this UNDO the text restored\n to its initial value.");

                        }
                        else // current text will work for the redo case
                        {
                            // A redo reapplies this edit, so the text it leaves is the current
                            // text captured when the edit happened.
                            textDisplay.setText("After this REDO the text will be\n" + current);

                        }
                    }
                    catch (InterruptedException cancelled)
                    {
                        // cancelled: the display now belongs to the newly selected node.
                    }
                    catch (java.lang.Throwable t)
                    {
                        try
                        {
                            // Any other failure, including the casts and the state check above, is
                            // shown in place of the description.
                            textDisplay.setText("Error getting description.\n" + t.getMessage());
                        }
                        catch (Throwable ttt)
                        {
                        }
                    } // end catch any throwable during load.
                } // end run
            });// end new runnable

            // Each call starts a new thread and stores it in the shared field.
            loadThread.start();
        }

        public void cancelGetDescription()
        {
            // Clears the field before interrupting, so a thread that has not yet reached its first
            // check quits at once, and one that is asleep ends through InterruptedException.
            Thread tempLoadThread = loadThread;
            loadThread = null;
            if (tempLoadThread != null)
                tempLoadThread.interrupt();
        }

        /**
         * Builds the label from the event type and offset; for example, an insert of "d" at 3
         * gives "INSERT 'd' at offset:3", and removing 2 characters at 1 gives "REMOVE 2
         * characters at offset:1".
         */
        public String getPresentationName()
        {
            if (type == DocumentEvent.EventType.INSERT)
                return "" + type + " '" + deltaText + "' at offset:" + defaultDocumentEvent.getOffset();
            else if (type == DocumentEvent.EventType.REMOVE)
                return "" + type + " " + defaultDocumentEvent.getLength() + " characters at offset:" + defaultDocumentEvent.getOffset();
            // Any other event type uses the same form as an insert.
            return "" + type + " '" + deltaText + "' at offset:" + defaultDocumentEvent.getOffset();
        }

        public String getUndoPresentationName()
        {
            return "Undo " + getPresentationName();
        }

        public String getRedoPresentationName()
        {
            return "Redo " + getPresentationName();
        }

        public void undo() throws CannotUndoException
        {
            // Undo, redo and the remaining UndoableEdit methods all go to the wrapped document
            // event, so it alone holds the undo state.
            defaultDocumentEvent.undo();
        }

        public void redo() throws CannotRedoException
        {
            defaultDocumentEvent.redo();
        }

        public boolean canUndo()
        {
            return defaultDocumentEvent.canUndo();
        }

        public boolean canRedo()
        {
            return defaultDocumentEvent.canRedo();
        }

        public void die()
        {
            defaultDocumentEvent.die();
        }

        public boolean addEdit(UndoableEdit anEdit)
        {
            // Merging is left to the wrapped event, so the wrapper accepts another edit only when
            // that event does.
            return defaultDocumentEvent.addEdit(anEdit);
        }

        public boolean replaceEdit(UndoableEdit anEdit)
        {
            return defaultDocumentEvent.replaceEdit(anEdit);
        }

        public boolean isSignificant()
        {
            return defaultDocumentEvent.isSignificant();
        }
    }



    /**
     * Licence text appended to the end of the help text shown in the panel.
     */
    private final static String license = "\n\n"+
"UndoRedo Package\n"+
"Copyright (c) 2005 Sample Widgets Inc.\n"+
"Sample State,  www.sample-widgets.example\n"+
"All rights reserved.\n"+
"\n"+
"Redistribution of the source of this package, with or without\n"+
"modification, is NOT permitted.\n"+
"\n"+
"Redistribution of the compiled java .class files of this package, with or without\n"+
"modification, are permitted provided that the following conditions\n"+
"are met:\n"+
"1. Redistributions in compiled java .class form must reproduce the above\n"+
"   copyright notice, this list of conditions and the following disclaimer\n"+
"   in the documentation and/or other materials provided with the distribution.\n"+
"\n"+
"2. If the software is modified, the compiled java .class distribution must\n"+
"   include, in the documentation and/or other materials provided with the\n"+
"   distribution, a statement that the software has been modified and\n"+
"   identify the person who was responsable for the modifications.\n"+
"\n"+
"3. Neither the name of the author nor Sample Widgets may be\n"+
"   used to endorse or promote products derived from this software\n"+
"   without specific prior written permission.\n"+
"\n"+
"4.  All advertising materials mentioning features or use of this\n"+
"    software must display the following acknowledgment:\n"+
"    \"This product includes software developed by Jane Sample\n"+
"     and Sample Widgets Inc.\n"+
"    (http://www.sample-widgets.example).\"\n"+
"\n"+
"\n"+
"THIS SOFTWARE IS PROVIDED BY THE AUTHOR ``AS IS'' AND ANY EXPRESS OR\n"+
"IMPLIED WARRANTIES, INCLUDING, BUT NOT LIMITED TO, THE IMPLIED WARRANTIES\n"+
"OF MERCHANTABILITY AND FITNESS FOR A PARTICULAR PURPOSE ARE DISCLAIMED.\n"+
"IN NO EVENT SHALL THE AUTHOR BE LIABLE FOR ANY DIRECT, INDIRECT,\n"+
"INCIDENTAL, SPECIAL, EXEMPLARY, OR CONSEQUENTIAL DAMAGES (INCLUDING, BUT\n"+
"NOT LIMITED TO, PROCUREMENT OF SUBSTITUTE GOODS OR SERVICES; LOSS OF USE,\n"+
"DATA, OR PROFITS; OR BUSINESS INTERRUPTION) HOWEVER CAUSED AND ON ANY\n"+
"THEORY OF LIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY, OR TORT\n"+
"(INCLUDING NEGLIGENCE OR OTHERWISE) ARISING IN ANY WAY OUT OF THE USE OF\n"+
"THIS SOFTWARE, EVEN IF ADVISED OF THE POSSIBILITY OF SUCH DAMAGE.\n";

}
