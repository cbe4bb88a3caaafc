/*
 * A mutable message for the send queue: an action name plus optional size and scale.
 */
package events;

public class ActionEvent {

	public String action;
	public int width;
	public int height;
	public float scale;
}
