package app.ui;

/**
 * Image file type 1: only its header (width, height) is read, and it draws nothing.
 */
public final class VectorLayer extends Sprite {
}
