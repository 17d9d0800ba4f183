package app.gl;

/**
 * Handles loading shaders, and provides an API to access various uniforms and attributes.
 */
public interface ShaderProgram {

  /**
   * Returns -1 when the name isn't an active attribute.
   */
  int getAttribLocation(String attrName);

  int getUniformLocation(String unName);

  /**
   * Makes this program the current one.
   */
  void useProgram();

  /**
   * Compiles and links from vertex and fragment source text.
   */
  void setupShader(String vss, String fss);
}
