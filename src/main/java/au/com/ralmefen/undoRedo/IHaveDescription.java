/*
 * Sends description text to a display, and can cancel a pending request.
 */
package au.com.ralmefen.undoRedo;

public interface IHaveDescription {

	public void getDescription(IDisplayText textDisplay, UndoRedoTreeNode undoRedoTreeNode);

	public void cancelGetDescription();
}
