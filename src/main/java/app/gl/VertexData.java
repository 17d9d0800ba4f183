package app.gl;

import java.nio.FloatBuffer;

/**
 * A handle to a vertex data stored in device's memory
 */
public interface VertexData {

  void bind();

  void unbind();

  /**
   * dtStride counts floats per vertex; hint is the GL usage flag.
   */
  void setData(FloatBuffer data, int dtStride, int hint);

  int counts();

  int stride();

}
