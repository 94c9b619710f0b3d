package au.com.ralmefen.undoRedo;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
 * This is the main UndoRedo framework class.
 *
 * Basically it allows easy creation of applications that
 * employ both fine grain Undo Redo capability and coarse
 * grain rollback of transacted actions.
 *
 * This class provides its own JSplitPane as a component to display in your
 * application, showing the undo/redo tree on one side and the description
 * of the selected entry on the other.
 *
 * The framework also allows undo and redo of any action and then also the
 * switching between the branches of the undo/redo tree.
 */
public class UndoRedoManager extends JSplitPane implements UndoableEditListener
{
	public static final String VERSION = "1.2";

	protected JTree tree = null;

	/**
	 * Boolean to prevent reentrancy - this class is not thread safe
	 */
	private AtomicBoolean busy = new AtomicBoolean();

	/**
	 * However this class can block execution of the framework completely
	 */
	private boolean blocked = false;

	private AtomicLong frameCounter = new AtomicLong(0);

	protected UndoRedoTreeNode rootNode = null;

	private UndoRedoTreeNode lastClonedTree = null;

	private boolean hasRollBackSupport = false;

	protected DefaultTreeModel treeModel = null;

	/**
	 * WeakHashMap allows key references to go weak
	 */
	protected WeakHashMap<Long,Frame>frameMarkerMap = new WeakHashMap<Long,Frame>();

	/**
	 * Default preferred width of the tree.
	 */
	protected int preferredWidth = 50;

	private IDisplayText textDisplayComponent;

	protected JScrollPane textScrollPane;

	protected JScrollPane treeScrollPane;

	/**
	 * Constructs an UndoRedoManager with no rollback support using default Enter and the default display box.
	 */
	public UndoRedoManager ()
	{
		this(null, null, false);
	}


	public UndoRedoManager (Action enter, IDisplayText textComponent, boolean hasRollBackSupport)
	{
		// This UndoRedoManager also extends JSplitPane - it provides its own split panel to display
		super(JSplitPane.HORIZONTAL_SPLIT);

		this.hasRollBackSupport = hasRollBackSupport;

		if (enter == null)
		{
			enter = enterAction;
		}

		if(textComponent == null){
			textComponent = new DisplayTextArea();
		}

		if(!(textComponent instanceof Component)){
			throw new IllegalArgumentException("textComponent must extend from Component.");
		}

		this.textDisplayComponent = textComponent;

		rootNode = new UndoRedoTreeNode ("Undo/Redo");
		treeModel = new DefaultTreeModel(rootNode);

		// the last clone is then a copy of the current root node that has no descendants yet
		lastClonedTree = (UndoRedoTreeNode)rootNode.clone();

		tree = new JTree (treeModel);
		tree.setEditable (true);
		tree.getSelectionModel ().setSelectionMode (
			TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setShowsRootHandles (true);
		tree.setRootVisible (false);
		tree.setCellRenderer(new WidthEnabledCellRenderer());
		tree.setEditable(false);
		tree.addTreeSelectionListener (new UndoRedoTreeSelectionListener());

		setKeyboardMappings (enter);

		// Create a JScrollPane and tell it to view our JTree
		treeScrollPane = new JScrollPane (tree);

		// Create a JScrollPane and tell it to view the text display component
		this.textScrollPane =new JScrollPane ((Component)getTextDisplayComponent());

		// Custom UndoRedoManager layout
		super.setLeftComponent(treeScrollPane);
		super.setRightComponent(textScrollPane);
		super.setResizeWeight(0.5);
	}

	/**
	 * See if this framework supports rollback.
	 * @return true if it supports rollback and false otherwise.
	 */
	public boolean supportsRollBack(){
		return hasRollBackSupport;
	}

	/**
	 * Invoke may be busy here.
	 */
	public void undoableEditHappened (UndoableEditEvent e)
	{
		// An edit reported while undo or redo is running is dropped; this stops the edits caused
		// by our own undo or redo from being recorded again.
		if (!busy.compareAndSet (false, true))
			return;

		try
		{
			UndoableEdit undoableEdit = e.getEdit();

			// Validate that if we are supporting rollback then the undoable action will also support rollback.
			if(!(undoableEdit instanceof ICanBeRolledBack) && supportsRollBack()){
				throw new RuntimeException("Tried to add UndoableEdit that does not implement ICanBeRolledBack to an UndoRedoManager that supports rollback.");
			}

			UndoRedo undoRedo = new UndoRedo (undoableEdit);

			addUndoRedo (undoRedo, true);

			// Now we create a rollback marker if support for rollback is switched on.
			if(supportsRollBack()){
				ICanBeRolledBack cancellableEdit = (ICanBeRolledBack) undoableEdit;

				// Create a new Frame that will take a snapshot of the current undoRedo stack.
				Frame frame = new Frame(this.getRoot());

				// Now create a key for this frame that we can use to access it later.
				Long key = new Long(frameCounter.getAndIncrement());
				frameMarkerMap.put(key, frame);

				// Then we set the key in the action so that it is easy to retrieve while committing or rolling back.
				cancellableEdit.setFrameMarker(key);
			}

		} finally
		{
			busy.set (false);
		}
	}

	/**
	 * If rollback support is enabled a commit action can be triggered that commits up to a
	 * marked point the Frame that exists at the point in time that the frameMarkerKey is
	 * associated with.
	 *
	 * Events that enabled rollback support could call this method during their logic when
	 * appropriate.
	 */
	public void syncToLastSuccessfull(Long frameMarkerKey){

		Frame frame = frameMarkerMap.get(frameMarkerKey);

		if(frame == null){
			throw new RuntimeException("Could not sync to last successfull action. Frame was null");
		}

		// commit then - switch to this rootNode and leave previous frames in place
		// using WeakHashMap techniques as the key is a long value so this map is the
		// only reference to the frame key.
		treeModel.setRoot(frame.getPostTreeRootNode());


	}

	/**
	 * If rollback support is enabled a cancel action can be triggered that rolls back up to a
	 * marked point the Frame that exists at the point in time that the frameMarkerKey is
	 * associated with.
	 *
	 * Events would call this method in their exception handling.
	 */
	public void cancel(Long frameMarkerKey){

		Frame frame = frameMarkerMap.get(frameMarkerKey);

		if(frame == null){
			throw new RuntimeException("Could not cancel action. Frame was null");
		}

		// cancel then - switch to this rootNode and leave previous frames in place
		// using WeakHashMap techniques as the key is a long value  so this map is the
		// only reference to the frame key.
		treeModel.setRoot(frame.getPreTreeRootNode());

	}

	/**
	 * After a commit the clientAction can call this to remove the Frame from the
	 * frame map. There is a leak alert here if this method is not called
	 * when using rollback.
	 * @param frameMarkerKey
     */
	public void disposeOfRollBack(Long frameMarkerKey) {
		// Callers are expected to call this after commit or cancel when rollback is used;
		// otherwise frames stay in the map.
		frameMarkerMap.remove(frameMarkerKey);

	}

	public JTree getTree(){
		return tree;
	}

	//
	// Methods for synchronising the use of this object
	//

	/**
	 * busy is the state of the framework - for example if undo processing is taking place.
	 * A client should keep trying until this returns false, then try to undo a next function
	 * call.
	 * @return boolean
	 */
	public boolean isBusy ()
	{
		return busy.get();
	}

	/**
	 * set the framework blocked when it is not want to perform any Undo or
	 * Redo functions until it is switched on again.
	 * @param blocked
	 */
	public void setBlocked (boolean blocked)
	{
		this.blocked = blocked;
	}

	public boolean isBlocked ()
	{
		return blocked;
	}

	public boolean isBusyOrBlocked ()
	{
		return busy.get () || blocked;
	}

	//
	// Methods that can be called to control the framework


	/**
	 * Performs a compressed undo tree path to see if undo is possible.
	 * @return
	 */
	public boolean canUndo(){
		// Reports false while another operation holds the busy flag, even if an undo exists.
		if (!busy.compareAndSet (false, true))
			return false;

		try
		{
			return getUndoRedoPath(new Vector<UndoRedoTreeNode>(), true);

		} finally
		{
			busy.set (false);
		}
	}
	/**
	 * Performs a compressed undo tree path to see if redo is possible.
	 * @return
	 */
	public boolean canRedo(){
		if (!busy.compareAndSet (false, true))
			return false;

		try
		{
			return getUndoRedoPath(new Vector<UndoRedoTreeNode>(), false);

		} finally
		{
			busy.set (false);
		}
	}


	/**
	 * Undo the last action - busy and blocked flags may prevent undo even if canUndo() returns true.
	 */
	public void undo () throws CannotUndoException
	{
		// Blocked and busy both make this return quietly, with no exception.
		if (blocked)
			return;

		if (!busy.compareAndSet (false, true))
			return;

		try
		{
			Vector<UndoRedoTreeNode> fullPath = new Vector<UndoRedoTreeNode> ();

			if(getUndoRedoPath (fullPath, true))
			{
				undoRedoTreePath(fullPath);
			}
		} finally
		{
			busy.set (false);
		}

	}

	public void redo () throws CannotRedoException
	{
		if (blocked)
			return;

		if (!busy.compareAndSet (false, true))
			return;

		try
		{
			Vector<UndoRedoTreeNode> fullPath = new Vector<UndoRedoTreeNode> ();

			if(getUndoRedoPath (fullPath, false))
			{
				undoRedoTreePath(fullPath);
			}
		} finally
		{
			busy.set (false);
		}
	}

	/**
	 * Process the current tree selection into an undoRedo and execute that command.
	 */
	public void processUndoRedoCommand ()
	{
		if (blocked)
			return;

		if (!busy.compareAndSet (false, true))
			return;

		try
		{
			TreePath treePath = tree.getSelectionPath ();
			if (treePath == null) return;

			UndoRedoTreeNode selectedNode = (UndoRedoTreeNode) treePath.getLastPathComponent ();
			if (selectedNode instanceof BranchDefaultMutableTreeNode)
			{
				selectedNode = ((BranchDefaultMutableTreeNode)selectedNode).getDeepestNode();
			}


			/**
			 * get the path to the root recording any child descendants of the nodes to
			 * the left of the main path. Ie find the full path
			 */

			// Get the full path to the root with descendents of
			// nodes in the path.
			Object[] path = selectedNode.getPath ();
			Vector<UndoRedoTreeNode> fullPath = new Vector<UndoRedoTreeNode> ();
			// Builds the path from the root down to the selection; at each level, siblings left of
			// the path node are added first so that edits above the selection are undone before it
			// is reached.
			for (int i = 0; i<path.length; i++)
			{
				TreeNode path_i = (TreeNode)path[i];
				TreeNode parent = path_i.getParent();
				if(parent  != null) {
					boolean notFound = true;
					for(int j=0; j<parent.getChildCount() && notFound ; j++){
						TreeNode child = parent.getChildAt(j);
						// Compared by identity so that two nodes with equal content are not
						// confused.
						if(child == path[i]){	// Exact match only
							notFound = false;
						} else {
							// process children as seperate paths in the case they are Redo paths.
							fullPath.add((UndoRedoTreeNode)child);
						}
					}
					fullPath.add((UndoRedoTreeNode)path_i);
				}
			}// end--for path nodes process each node

			// compress the fullPath to get rid of everything ready for the undoing
			fullPath = compressFullPath(fullPath);

			// Now run through the compressed UndoRedo's performing undo/redo and storing
			// its complement later for possible future use.
			undoRedoTreePath(fullPath);
			/**
			 *  end -- get path
			 */

		} finally
		{
			busy.set (false);
		}
	}

	//
	// General Configuration and Getter Methods
	//

	/**
	 * Sets the preferred width of the display component if it increases in width.
	 * @param width
	 */
	public void setPreferredDisplayWidth(int width){

		// Widths under 20 are raised to 20.
		if(width < 20) {
			width = 20;
		}
		this.preferredWidth = width;
	}

	//
	// Constuction methods for the Undo-Redo-Branch trees
	//

	public static boolean equalsComplement (UndoRedoTreeNode obj1, UndoRedoTreeNode obj2)
	{
		Object user1 = obj1.getUserObject();
		Object user2 = obj2.getUserObject();

		if (user1 != null && (user1 instanceof UndoRedo)){
			return ((UndoRedo)user1).equalsComplement(user2);
		} else
			return false;
	}

	protected UndoRedoTreeNode getRoot(){
		return (UndoRedoTreeNode)treeModel.getRoot();
	}

	//
	// Class implementation methods
	//

	protected void setKeyboardMappings(Action enter){
		// Handle the case when the user hits enter
		InputMap im = new InputMap ();
		im.setParent (tree.getInputMap ());
		// Enter runs the selected undo or redo, and R reloads the tree; the new maps chain to the
		// tree's own maps so default keys still work.
		im.put (KeyStroke.getKeyStroke (KeyEvent.VK_ENTER, 0), enter.getValue(Action.NAME));

		im.put (KeyStroke.getKeyStroke (KeyEvent.VK_R, 0), redrawAction.getValue(Action.NAME));

		tree.setInputMap (WHEN_FOCUSED,im);

		ActionMap am = new ActionMap ();
		am.setParent (tree.getActionMap ());
		am.put (enter.getValue(Action.NAME), enter);
		am.put (redrawAction.getValue(Action.NAME), redrawAction);
		tree.setActionMap (am);
	}

	private Action redrawAction = new AbstractAction ("redrawAction")
	{
		@Override
		public void actionPerformed (ActionEvent evt)
		{
			treeModel.setRoot(getRoot());
			System.out.println("redraw");
		}
	};

	private Action enterAction = new AbstractAction ("enterAction")
	{
		@Override
		public void actionPerformed (ActionEvent evt)
		{
			processUndoRedoCommand();
		}
	};

	protected Vector<UndoRedoTreeNode> compressFullPath(Vector<UndoRedoTreeNode>fullPath){
		Vector<UndoRedoTreeNode> compressedFullPath = new Vector<UndoRedoTreeNode>();
		for (UndoRedoTreeNode node: fullPath){

			// Ignore branch cases
			if(node.getUserObject() instanceof BranchUndoRedo){
				continue;
			}

			// Adjacent complements cancel as on a stack: undo A then redo A removes both, so only
			// the net effect of the path stays.
			if (compressedFullPath.size () > 0 && equalsComplement (compressedFullPath.lastElement(), node))
			{
				compressedFullPath.removeElementAt (compressedFullPath.size()-1);
			} else
			{
				compressedFullPath.add (node);
			}
		}//-- compress
		return compressedFullPath;
	}

	/**
	 * Undo or redo the given path closest to the head first
	 * @param fullPath
	 */
	private void undoRedoTreePath(Vector<UndoRedoTreeNode> fullPath) throws CannotUndoException, CannotRedoException {

		// Stores the last processed node so its path can be expanded to show the result.
		UndoRedoTreeNode lastNode = null;

		// First check first if any in the undoRedoPath are dead and all rest are made unreachable.
		boolean anyDead = false;
		for (UndoRedoTreeNode t : fullPath)
		{
			UndoRedo undoRedo = (UndoRedo) t.getUserObject();
			if (undoRedo instanceof BranchUndoRedo)
			{
				continue;
			}
			if (undoRedo.isDead())
			{
				anyDead = true;

			} else if (anyDead)
			{
				undoRedo.setUnreachable ();
			}
		}

		if (anyDead)
		{
			tree.repaint ();
			return;
		}


		for (UndoRedoTreeNode t : fullPath)
		{
			UndoRedo undoRedo = (UndoRedo) t.getUserObject();

			// Ignore branch cases
			if (undoRedo instanceof BranchUndoRedo)
			{
				continue;
			}


			// Undo/redo
			if (undoRedo.isUndo() == true)
			{
				undoRedo.undo ();
			} else
			{
				// Redo the undoRedo command
				undoRedo.redo ();
			}

			// Create its complement and then remove the used UndoRedo from the the tree and add the complement.
			UndoRedo complement = undoRedo.getComplement ();
			addUndoRedo (complement, false);
			lastNode = t;

		    // Now we create a rollback marker if support for rollback is switched on.
			if(supportsRollBack()){
				ICanBeRolledBack cancellableEdit = (ICanBeRolledBack) undoRedo.getUndoableEdit();

				// Create a new Frame that will take a snapshot of the current undoRedo stack.
				Frame frame = new Frame(this.getRoot());

				// Now create a key for this frame that we can use to access it later.
				Long key = new Long(frameCounter.getAndIncrement());
				frameMarkerMap.put(key, frame);

				// Then we set the key in the action so that it is easy to retrieve while committing or rolling back.
				cancellableEdit.setFrameMarker(key);
			}

			if (lastNode != null)
			{
				tree.expandPath (new TreePath (lastNode.getPath ()));
			}
		}
	}

	/**
	 * Process a stack branch found on a Redo command. Ensure that the Redo candidate
	 * path from the given branch is added to the fullPath vector.
	 * @param fullPath same reference as the original that is appended
	 * 	 to as the branch counts up from undo to redo.
	 * @param branch the node found on a Redo request
	 * @return true if successfully found a branch redo node descendant
	 * 		   otherwise returns false.
	 */
	private boolean processBranchForRedo (Vector<UndoRedoTreeNode> fullPath,
		BranchDefaultMutableTreeNode branch)
	{
		fullPath.add (branch);
		Enumeration<UndoRedoTreeNode> ce = branch.children();

		while(ce.hasMoreElements ()){
			UndoRedoTreeNode cn = ce.nextElement();
			if (cn instanceof BranchDefaultMutableTreeNode)
			{
				// Check the branch - no more children
						return processBranchForRedo (fullPath, (BranchDefaultMutableTreeNode)cn);
			}
			// cn is a stack item
			// fullPath can only be appended with something with redo true.
			fullPath.add (cn);
			UndoRedo undoRedo = (UndoRedo) cn.getUserObject ();
			if (undoRedo.canRedo ())
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Build the effective Undo or Redo path on the tree dependent on the state
	 * of the flag and traversing any branches in the tree. Be careful
	 * @param fullPath Contains the Undo or Redo command set projected onto
	 * 			  the tree after any previous compression.
	 * @param forUndo if true then produce the Undo tree path
	 * 			      otherwise produce the fullPath for forUndo false.
	 * @return boolean indicating if the fullPath is can be executed for the given forUndo
	 * 					boolean or not.
	 */
	private boolean getUndoRedoPath (Vector<UndoRedoTreeNode> fullPath, boolean forUndo)
	{
		Enumeration<UndoRedoTreeNode> e = getRoot ().children ();
		if (!e.hasMoreElements ())
		{
			return false;
		}

		boolean found = false;
		while(e.hasMoreElements () && !found){
			UndoRedoTreeNode n = e.nextElement ();
			UndoRedo undoRedo = (UndoRedo) n.getUserObject ();
			if (n instanceof BranchDefaultMutableTreeNode)
			{
				// For undo, branches before the first main-line undo are collected and passed
				// over, since compression drops branch nodes anyway.
				if (forUndo)
				{
					// Undo on the main branch when found is true as then
					// undo events continue to the very root.
					fullPath.add (n);
					continue;
				} else
				{
					found = processBranchForRedo (fullPath,
						(BranchDefaultMutableTreeNode)n);
					break;
				}
			} else
			{
				// Main branch processing
				if (!undoRedo.isUndo ())
				{
					// in general this code should never be hit - but one scenario would be if
					// someone made a change to the undoRedoTree and made Redo's appear on the
					// main branch.
					throw new RuntimeException (" Redo found on main branch!! " + e);
				}
				fullPath.add (n);
				if (forUndo)
				{
					found = true;
					break;
				}
			}
		}

		if (!found)
			return false;

		// See if all the processing ends in complement. Removes segments
		// from the search easily such as where a fire field is filled
		// and then is undone and redone.
		Vector<UndoRedoTreeNode> compressedFullPath = compressFullPath(fullPath);
		fullPath.clear();
		fullPath.addAll (compressedFullPath);

		// if fullpath is zero length then if the fullPath was of zero length
		// then we would be bombing on the undo event - instead return no update
		if (fullPath.size () == 0)
		{

			// Compression can cancel every node, for example an undo followed by its own redo; an
			// empty path means nothing is left to run.
			return false;
		}

		// Only a single undo or redo on the compressed path is accepted.
		if (fullPath.size () > 1)
		{
			return false;
		}

		//
		// Returns true if the fullPath length is one and the singleton element on fullPath
		// is undoable (case undo true) or a redoable (case undo false) entry.
		//
		UndoRedo undoRedo = (UndoRedo)fullPath.firstElement().getUserObject ();
		// Yes - regard case where undo is true when undo is false and vice versa as a no undo no redo situation
		// thus returning false.
		if (!forUndo && undoRedo.isUndo () || forUndo && !undoRedo.isUndo ())
		{
			return false;
		} else if (forUndo && undoRedo.isUndo () && undoRedo.canUndo ()
			|| !forUndo && !undoRedo.isUndo () && undoRedo.canRedo ())
		{
			return true;
		}

		return false;
	}

	/**
	 * Inserts the given UndoRedo into the tree. An undo is placed at the head of the main line;
	 * a redo replaces its complement and is put into a branch at the head of the tree.
	 * @param child the UndoRedo to add
	 * @param shouldBeVisible whether the added UndoRedo should be made visible.
	 */
	private void addUndoRedo (UndoRedo child, boolean shouldBeVisible)
	{
		UndoRedoTreeNode childNode = new UndoRedoTreeNode (child);

		// get the main branch parent Node to the left of the given undoRedo
		UndoRedoTreeNode parent = getRoot();

		// The first edit goes straight in as the only child; there is no complement to look for.
		if (parent.getChildCount() <= 0)
		{
			// This is the adding of the first undoRedo so shortcut
			treeModel.insertNodeInto (childNode, parent, 0);
			// No tree expansion necessary as we have only one undo/redo operation

			treeModel.setRoot (getRoot());

			return;
		}

		//
		// Place the undoRedo as the main line.
		//
		if(child.isUndo()){
			// Undos always go to index 0, so the head of the main line is the most recent edit.
			treeModel.insertNodeInto (childNode, parent, 0);
		} else {

			// Handle branching of a non-undo item at the head of
			// the tree.
			BranchDefaultMutableTreeNode branchNode = null;
			// A redo whose complement is the head undo becomes a branch holding only the redo,
			// replacing that head undo on the main line.
			boolean firstChildComplement =  parent.getChildCount() > 0 && child.equalsComplement (((UndoRedoTreeNode)parent.getChildAt(0)).getUserObject());
			boolean firstChildBranch = ((UndoRedoTreeNode)parent.getChildAt(0)).getUserObject() instanceof BranchUndoRedo;
			boolean secondChildComplement = parent.getChildCount() > 1 && child.equalsComplement (((UndoRedoTreeNode)parent.getChildAt(1)).getUserObject());

			// If the first child complements then the only useful move is to insert a branch
			if(firstChildComplement){

				BranchDefaultMutableTreeNode newBranch = new BranchDefaultMutableTreeNode(new BranchUndoRedo());
				branchNode = newBranch;

				// remove child0 and insert into the new Branch
				treeModel.removeNodeFromParent ((UndoRedoTreeNode)parent.getChildAt(0));
				treeModel.insertNodeInto(childNode, newBranch, 0);
				// now put the new branch in to the parent
				treeModel.insertNodeInto(newBranch, parent, 0);
			} else if(firstChildBranch && secondChildComplement){
				// In this case move the second child into the first branch

				BranchDefaultMutableTreeNode topBranch = (BranchDefaultMutableTreeNode)parent.getChildAt(0) ;
				branchNode = topBranch;
				treeModel.removeNodeFromParent ((UndoRedoTreeNode)parent.getChildAt(1));
				treeModel.insertNodeInto(childNode, topBranch, 0);

			} else {
				// All other cases will lead to a branch insertion in the tree
				// ie join things to build a path when an undo is added

				BranchDefaultMutableTreeNode newBranch = new BranchDefaultMutableTreeNode(new BranchUndoRedo());
				branchNode = newBranch;
				UndoRedoTreeNode topNode = (UndoRedoTreeNode) parent.getFirstChild();

				// Everything above the complement on the main line is moved, in order, into the
				// new branch, so the branch keeps the abandoned line and the complement becomes
				// the new head.
				while(!child.equalsComplement (topNode.getUserObject())){
					// pull out stuff that does not complement and put into the new branch
					treeModel.removeNodeFromParent (topNode);
					treeModel.insertNodeInto(topNode, newBranch, newBranch.getChildCount());
					// Assume complement always exists
					topNode = (UndoRedoTreeNode) parent.getFirstChild();
				}

				if(child.equalsComplement (topNode.getUserObject()))
				{
					// Put first child in with the new Branch before putting the new branch in to the parent
					treeModel.removeNodeFromParent (topNode);
					treeModel.insertNodeInto(childNode, newBranch, 0);

					// now put the new branch in to the parent
					treeModel.insertNodeInto(newBranch, parent, 0);
				} else {
					throw new RuntimeException(" Could not find complement for " + child);
				}
			}

			branchNode.updateDisplayMessage();
		}		//--------- end adding to the tree parent

		// Resetting the root makes the JTree reload its whole structure after the node moves.
		treeModel.setRoot (getRoot());
	}


	//
	// Non static classes
	//

	protected class Frame {
		private UndoRedoTreeNode preRootTree;
		private UndoRedoTreeNode postRootTree;

		protected Frame(UndoRedoTreeNode rootNode){
			// lastClonedTree starts as the empty root, so the first frame's pre state is the empty
			// tree.
			this.preRootTree = lastClonedTree;
			// The snapshot is a clone, so later edits to the live tree do not change it.
			this.postRootTree = (UndoRedoTreeNode)rootNode.clone();
			lastClonedTree = this.postRootTree;
		}
		// The snapshot put back is the next frame's pre state; a clone of it goes live, so the
		// snapshot itself is never changed.
		public UndoRedoTreeNode getPreTreeRootNode(){
			lastClonedTree = this.preRootTree;
			return restoreTree((UndoRedoTreeNode)lastClonedTree.clone());
		}
		public UndoRedoTreeNode getPostTreeRootNode(){
			lastClonedTree = this.postRootTree;
			return restoreTree((UndoRedoTreeNode)lastClonedTree.clone());
		}
		private UndoRedoTreeNode restoreTree(UndoRedoTreeNode rootNode){
			//
			// Basically we make all actions inside branches look as if they have redo.
			//
			Enumeration<UndoRedoTreeNode> e = rootNode.children();
			// Edits inside branches are set to redo state so that a restored snapshot treats them
			// as redoable.
			while(e.hasMoreElements()){
				UndoRedoTreeNode node = e.nextElement();
				if(node.getUserObject() instanceof BranchUndoRedo){// branch
					restoreBranchNodes(node);
				}
			}
			
			// We still have to traverse down the trunk circumventing branches
			// and setting to undo the redoable actions under the root but not
			// inside of a branch.
			restoreTrunkNodes(rootNode);

			return rootNode;
		}

		/**
		 * Trunk edits that can still be redone are set back to undo state so that the main line
		 * holds only undos.
		 */
		private void restoreTrunkNodes(UndoRedoTreeNode rootNode){
			
			Enumeration<UndoRedoTreeNode> e = rootNode.children();
			while(e.hasMoreElements()){
				UndoRedoTreeNode node = e.nextElement();
				
				if(node.getUserObject() instanceof BranchUndoRedo){
					continue;
				}
				
				// set the undoState of the trunk undo that can be redone.
				UndoRedo undoRedo = (UndoRedo)node.getUserObject();
				if(undoRedo.getUndoableEdit()  instanceof ICanBeRolledBack ){

					if(undoRedo.getUndoableEdit().canRedo	()){
						((ICanBeRolledBack)undoRedo.getUndoableEdit()).setUndoState(true);
					}
				}
			}
			
		}
		
		/**
		 * Walks a branch recursively and sets every action in it that can still be
		 * undone to reflect a redo state.
		 * @param node
		 */
		private void restoreBranchNodes(UndoRedoTreeNode node){
			
			if(node.getUserObject() instanceof BranchUndoRedo){
				Enumeration<UndoRedoTreeNode> e = node.children();
				while(e.hasMoreElements()){
					restoreBranchNodes(e.nextElement());
				}
			} else {
				// set the undoState of the action - if it is undoable
				// then set its undo state to false
				UndoRedo undoRedo = (UndoRedo)node.getUserObject();
				if(undoRedo.getUndoableEdit()  instanceof ICanBeRolledBack ){

					if(undoRedo.getUndoableEdit().canUndo()){
						((ICanBeRolledBack)undoRedo.getUndoableEdit()).setUndoState(false);
					}
				}
			}
			
		}
		
		@Override
		public String toString(){
			return "Frame rootTree:" + (postRootTree == null ? "null"  : postRootTree.toFullString())+"\n";
		}
	}

	/**
	 * Renderer extension that enables a minimum width on the display of the tree.
	 */
	protected class WidthEnabledCellRenderer extends DefaultTreeCellRenderer{
	     @Override
		public Dimension getPreferredSize() {
	          Dimension retDimension = super.getPreferredSize();
	          if(retDimension != null) {
	        	  // Adds 3 pixels of padding, then applies the minimum; with a natural width of 30
	        	  // and preferredWidth 50 the result is 50.
	        	  retDimension = new Dimension(Math.max(retDimension.width + 3,UndoRedoManager.this.preferredWidth), retDimension.height);
	          }
	          return retDimension;
	     }
	}

	//
	// Local Classes for this Object
	//


	/**
	 * Shows the description of the selected node in the text display component.
	 */
	protected class UndoRedoTreeSelectionListener implements TreeSelectionListener
	{
		private IHaveDescription previousHaveDescription = null;
		private TextAreaWrapper previousWrapper = null;

		public UndoRedoTreeSelectionListener() { }

		/**
		 * Return the UndoRedo or an appropriate one-line description of the Node.
		 * This is needed as the BranchDefaultMutableTreeNode is not decorated by the
		 * MVC architecture as real UndoRedo's is. (ie its does not extend from IHaveDescription).
		 * @param lastNode
		 * @return
		 */
		private IHaveDescription getIHaveDescription(UndoRedoTreeNode lastNode){
			if(lastNode instanceof BranchDefaultMutableTreeNode){
				return (IHaveDescription)lastNode;
			} else {
				UndoableEdit edit = lastNode.getUndoableEdit();
				if(edit instanceof IHaveDescription){
					return (IHaveDescription)edit;
				}
			}
			return null;
		}

		@Override
		public void valueChanged(TreeSelectionEvent e) {

			UndoRedoTreeNode lastNode = (UndoRedoTreeNode) e.getPath().getLastPathComponent();
			IHaveDescription haveDescription = getIHaveDescription(lastNode);

			if (e.isAddedPath())
			{
				// If the wrapper pointed at the same haveDescription object then allow it to keep going
				if(previousHaveDescription != null && previousHaveDescription != haveDescription){
					previousHaveDescription.cancelGetDescription();
				}

				// Cancelling the old wrapper discards late text from a request that has been
				// replaced.
				if(previousWrapper != null){
					previousWrapper.cancel();
				}

				UndoRedoManager.this.getTextDisplayComponent().setText ("");

				TextAreaWrapper wrapper = null;
				if(haveDescription != null){
					wrapper = new TextAreaWrapper(UndoRedoManager.this.getTextDisplayComponent());

					haveDescription.getDescription(wrapper,lastNode);
				}
				previousHaveDescription = haveDescription;
				previousWrapper = wrapper;


			}
			else
			{
				if(previousHaveDescription != null){
					previousHaveDescription.cancelGetDescription();
				}

				if(previousWrapper != null){
					previousWrapper.cancel();
				}

				UndoRedoManager.this.getTextDisplayComponent().setText ("");

			}
		}
	}

	/**
	 * Wraps the desiredTextArea so that String appends to it are discardable.
	 */
	protected class TextAreaWrapper implements IDisplayText{

		private IDisplayText displayArea;

		public TextAreaWrapper(IDisplayText displayArea){
			this.displayArea = displayArea;
		}

		@Override
		public synchronized void setText(String text){
			if(displayArea != null){
				displayArea.setText(text);
			}
		}

		public synchronized void cancel(){
			displayArea = null;
		}
	}


	protected class DisplayTextArea extends JTextArea implements IDisplayText {
		public DisplayTextArea(){
			super();
			setEditable (false);
			setFocusable (false);
		}
	}

	public IDisplayText getTextDisplayComponent() {
		return textDisplayComponent;
	}

	public void setTextDisplayComponent(IDisplayText textDisplayComponent) {
		// A display that is not a Component cannot go into the scroll pane, so it is rejected
		// before any field changes.
		if(!(textDisplayComponent instanceof Component)){
			throw new IllegalArgumentException("textDisplayComponent must extend from Component.");
		}
		this.textDisplayComponent = textDisplayComponent;
		textScrollPane.setViewportView((Component)this.textDisplayComponent);
	}
}
