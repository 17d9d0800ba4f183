package app.gl;

/**
 * Something drawing can be directed into instead of the screen; FrameBuffer is the one kind the
 * renderers create, and draw calls taking a RenderTarget read its texture.
 */
public interface RenderTarget {
}
