package au.com.ralmefen.undoRedo;

/**
 * Receiver for description text; implementations may be filled later.
 */
public interface IDisplayText {

	public void setText(String text);
}
