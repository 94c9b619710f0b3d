/*
 * Lets an edit carry a frame marker and be set to undone or done.
 */
package au.com.ralmefen.undoRedo;

public interface ICanBeRolledBack {

	public void setFrameMarker(Long marker);

	public Long getFrameMarker();

	public void setUndoState(boolean undoState);
}
