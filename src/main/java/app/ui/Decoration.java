package app.ui;

/**
 * The type of a sprite's handler field; nothing in the client sets one.
 */
public interface Decoration {
}
