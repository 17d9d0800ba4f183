/*
 * Uses the same texture program as its parent but swaps in a fragment shader that paints guide
 * lines over the sampled texture. Texels with a coordinate below 0.002 or at least 0.998 on either
 * axis turn red, which marks the texture edges. A narrow band from 0.4995 to 0.5005 on either axis
 * turns green, which marks the centre lines.
 */
package com.draratro.drbd.epubreader2.renderer;

class GLDrawTextureDebug extends GLDrawTexture {
	private static final String kVertexShaderDebug=
		"precision highp float;\n"+
		"attribute vec4 aPosition;\n"+
		"attribute vec2 aTexCoord;\n"+
		"attribute float aDiffuse;\n"+
		"attribute vec2 aGridPosition;\n"+
		"uniform mat4 uPVMatrix;\n"+
		"varying vec2 vTexCoord;\n"+
		"varying float vDiffuse;\n"+
		"void main(){\n"+
		"    gl_Position = uPVMatrix*aPosition;\n"+
		"    vTexCoord = aTexCoord;\n"+
		"    vDiffuse = aDiffuse;\n"+
		"}\n";

	/**
	 * step(e,x) gives 1 when x >= e. For example, at vTexCoord.x 0.001, k0.x is 0, so the red
	 * weight 1-k0.x is 1. At x 0.5, k2.x is 1 and k3.x is 0, so k is 1 and the pixel turns green.
	 */
	private static final String kFragmentShaderDebug=
		"precision highp float;\n"+
		"uniform sampler2D uTex;\n"+
		"varying vec2 vTexCoord;\n"+
		"varying float vDiffuse;\n"+
		"void main(){\n"+
		"  vec4 p = texture2D(uTex,vTexCoord);\n"+
		"  vec4 q = p * vDiffuse;\n"+
		"  vec2 k0 = step(0.002, vTexCoord);\n"+
		"  vec2 k1 = step(0.998, vTexCoord);\n"+
		"  q = (1.0 - (1.0-k0.x)) * q + (1.0-k0.x) * vec4(1.0, 0.0, 0.0, 1.0);\n"+
		"  q = (1.0 - (1.0-k0.y)) * q + (1.0-k0.y) * vec4(1.0, 0.0, 0.0, 1.0);\n"+
		"  q = (1.0 - k1.x) * q + k1.x * vec4(1.0, 0.0, 0.0, 1.0);\n"+
		"  q = (1.0 - k1.y) * q + k1.y * vec4(1.0, 0.0, 0.0, 1.0);\n"+
		"  vec2 k2 = step(0.4995, vTexCoord);\n"+
		"  vec2 k3 = step(0.5005, vTexCoord);\n"+
		"  float k = k2.x*(1.0-k3.x);\n"+
		"  q = (1.0 - k) * q + k * vec4(0.0, 1.0, 0.0, 1.0);\n"+
		"  k = k2.y*(1.0-k3.y);\n"+
		"  q = (1.0 - k) * q + k * vec4(0.0, 1.0, 0.0, 1.0);\n"+
		"  gl_FragColor = q;\n"+
		"}\n";

	private GLDrawTextureDebug(String vertexShader,String fragmentShader){
		super(vertexShader,fragmentShader);
	}

	public static GLDrawTextureDebug newInstance(){
		return new GLDrawTextureDebug(kVertexShaderDebug,kFragmentShaderDebug);
	}
}
