/*
 * Base edit with fixed description text, a one-shot frame marker, and a way to set its done state
 * without running the edit again.
 */
package au.com.ralmefen.undoRedo;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public abstract class UndoRedoEdit extends AbstractUndoableEdit implements ICanBeRolledBack,
		IHaveDescription {

	private Long frameMarker = null;

	protected String description = "";

	public void getDescription(IDisplayText textDisplay, UndoRedoTreeNode undoRedoTreeNode) {
		textDisplay.setText(description);
	}

	public void cancelGetDescription() {
	}

	public void setFrameMarker(Long marker) {
		frameMarker = marker;
	}

	public Long getFrameMarker() {
		Long rtn = frameMarker;
		// Reading clears the marker, so a second call returns null until the marker is set again.
		frameMarker = null;
		return rtn;
	}

	public void setUndoState(boolean undoState) {
		if (undoState) {
			try {
				// Calls the AbstractUndoableEdit version directly, so only its done flag changes.
				// If its check refuses, the exception is printed and the state stays as it was.
				super.redo();
			} catch (CannotRedoException cex) {
				cex.printStackTrace();
			}
		} else {
			try {
				super.undo();
			} catch (CannotUndoException cex) {
				cex.printStackTrace();
			}
		}
	}
}
