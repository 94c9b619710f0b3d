package au.com.ralmefen.undoRedo;

/**
 * Receiver for description text, which may be set later by a background load.
 */
public interface IDisplayText {

	public void setText(String text);
}
