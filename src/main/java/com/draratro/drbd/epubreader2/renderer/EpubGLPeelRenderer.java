/*
 * Draws one frame of a page-curl animation with OpenGL ES 2.0, for left-to-right or right-to-left
 * books in single-page or two-page spread layout. draw() turns the drag's start and end points
 * into a clamped fold point, a curl radius and a fold angle. It uses a start edge, anchor offset,
 * back brightness and clip-space page rectangle that it picks once and keeps until reset() clears
 * bPeelInit. calcPeelEffect() moves the page corners into a frame where the fold is the line x=0,
 * cuts the page into scan-line bands and wraps them over a cylinder. It writes front-then-back
 * triangle-strip vertices and drop and inner shadow strips into two float buffers. updateVBOs()
 * uploads them, and the draw helpers then paint backgrounds, the front face, the blended shadow
 * and the back face, reading the vertex counts that calcPeelEffect left in fields.
 */
package com.draratro.drbd.epubreader2.renderer;

import static android.opengl.GLES20.*;

import android.graphics.PointF;
import android.graphics.RectF;

import com.draratro.drbd.epubreader2.IEpubPageInfo;
import com.draratro.drbd.epubreader2.IEpubViewport;
import com.draratro.drbd.epubreader2.IPageData;
import com.draratro.drbd.epubreader2.IPageRenderer;
import com.draratro.drbd.epubreader2.sview.ISvDrawingContext;
import com.draratro.drbd.epubreader2.sview.ISvPageData;

import app.gl.TextureSource;
import app.gl.VertexBuffer;
import app.gl.VertexData;

import math.MathUtils2;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import logging.Logger2;

/**
 * Some fields keep state between draw() calls of one gesture: bPeelInit, position, mPeelViewport,
 * mAnchorOffset and mBackAlpha. The vertex lists, float buffers and vertex counts are rebuilt on
 * every frame.
 */
public class EpubGLPeelRenderer implements IRendererFunction {
	/**
	 * Shadow vertex layout in floats: x,y,z at 0..2 and alpha at 3, four floats per vertex; the
	 * alpha offset is scaled by SIZE_OF_FLOAT where a byte offset is needed.
	 */
	private final static int SHADOW_POSITION = 0;
	private final static int SHADOW_ALPHA = 3;
	private final static int SHADOW_STRIDE = 0+3+1;

	// パラメータ設定
	private final static float mShadowInnerAlpha = 0.7f;

	/**
	 * Only the static interpolate is used here. It returns start+(end-start)*k without clamping,
	 * so a k outside 0..1 extrapolates.
	 */
	public static class SColor {
		float r;
		float g;
		float b;
		float a;
		public SColor(float r, float g, float b, float a) { set(r, g, b, a); }
		public void set(float r, float g, float b, float a) { this.r=r; this.g=g; this.b=b; this.a=a; }
		public void set(SColor color) { r=color.r; g=color.g; b=color.b; a=color.a; }
		public static float interpolate(float start, float end, float k) { return start+(end-start)*k; }
	}

	/**
	 * One page point as it moves through the curl: position, corner shadow direction, normal and
	 * mirrored texture U, texture V, and a brightness written out as the diffuse value.
	 */
	public static class PageVertex {
		float mColor = 1.0f;
		float mAlpha = 1.0f;
		float mX, mY, mZ;
		float mShadowX, mShadowY;
		float mTextureX, mTextureMirrorX, mTextureY;
		public void set(PageVertex v) {
			mColor = v.mColor;
			mAlpha = v.mAlpha;

			mX = v.mX;
			mY = v.mY;
			mZ = v.mZ;

			mShadowX = v.mShadowX;
			mShadowY = v.mShadowY;

			mTextureX= v.mTextureX;
			mTextureMirrorX = v.mTextureMirrorX;
			mTextureY= v.mTextureY;
		}
		/**
		 * Rotates position and shadow direction by -a about the origin; with a=π/2, (1,0) becomes
		 * (0,-1). calcPeelEffect calls it with -angle to enter the fold frame and with angle to
		 * leave it, so the two calls cancel. z and the texture coordinates are not touched.
		 */
		public void rotateOverZ(float a) {
			float cosA = (float)Math.cos(a), sinA = (float)Math.sin(a);
			float x=mX, y=mY;
			mX = x * cosA + y * sinA;
			mY = y * cosA - x * sinA;

			float sx=mShadowX, sy=mShadowY;
			mShadowX = sx * cosA + sy * sinA;
			mShadowY = sy * cosA - sx * sinA;
		}
		/**
		 * Moves only the position. The texture coordinates stay with the page point, which keeps
		 * the image fixed to the sheet while it bends.
		 */
		public void translate(float dx, float dy) {
			mX += dx;
			mY += dy;
		}
	}

	/**
	 * A point on the curl, the offset from it to the shadow's outer edge, and an intensity from 0
	 * to 1 that sets the inner alpha.
	 */
	public static class ShadowVertex {
		float mX, mY, mZ;
		float mShadowX, mShadowY, mShadowColor;

		private ShadowVertex() {
		}
	}

	/**
	 * Signed distance to the anchor, which draw() negates to get the adjacent side of the angle
	 * triangle. An offset of +2 yields |angle| between π/2 and π, and -2 yields |angle| from 0 up
	 * to π/2.
	 */
	private final float mAnchorOffsetForLTR = +2f;
	private final float mAnchorOffsetForRTL = -mAnchorOffsetForLTR;
	private float mAnchorOffset = +mAnchorOffsetForLTR;
	private final float mBackAlphaSinglePage = 0.8f; // 1ページ表示の場合の裏ページの輝度
	private final float mBackAlphaTwoPage = 1.0f; // 見開き表示の場合の裏ページの輝度
	/**
	 * Brightness given to back-face vertices. draw() sets it to 0.8 for a single page and 1.0 for
	 * a spread when it initialises.
	 */
	private float mBackAlpha = mBackAlphaTwoPage;

	/**
	 * Unrotated page corners, filled by setRectangle as 0=(x1,y2), 1=(x1,y1), 2=(x2,y2),
	 * 3=(x2,y1).
	 */
	private PageVertex[] mPageCorners;

	/**
	 * Fold point where the gesture starts: x=+1 or -1 at a page edge, y=0. The drag offsets are
	 * added to it on each frame.
	 */
	private PointF position = new PointF();
	private RectF mPeelViewport = new RectF();
	/**
	 * Set once draw() has chosen the start edge, anchor and viewport; operation direction 0 never
	 * sets it.
	 */
	private boolean bPeelInit = false;

	/**
	 * Bookmark size passed to each texture update; draw() refreshes it from the drawing context on
	 * every frame.
	 */
	private float bmSize = 48.0f;

	/**
	 * When true, the front and back strips are also outlined in blue and red lines.
	 */
	private boolean bShowDebugLine = false;
	/**
	 * Bytes per float (32/8 = 4), used to turn float strides and offsets into byte offsets.
	 */
	private final int SIZE_OF_FLOAT = (Float.SIZE/8);
	/**
	 * Corners in the fold frame, sorted by descending x with ties broken by descending y, so index
	 * 0 is the rightmost corner and index 3 the leftmost.
	 */
	private List<PageVertex> mRotatedVertices;
	/**
	 * X positions in the fold frame that slice the page: 0, then mMaxSections-1 steps down to -πR,
	 * then the leftmost corner.
	 */
	private List<Float> mScanLines;
	/**
	 * Shadow points, reordered on insertion so they trace a loop around the curl.
	 */
	private ArrayList<ShadowVertex> mInnerShadowVertices;
	private ArrayList<ShadowVertex> mDropShadowVertices;

	/**
	 * Front and back vertex counts in mFrontData. Front vertices come first, so the draw ranges
	 * are [0, front) and [front-2, front+back).
	 */
	private int mFrontPageVerticesCount,mBackPageVerticesCount;

	/**
	 * Debug switch that outlines both shadow strips in white before they are filled.
	 */
	private boolean bShadowLine = false;
	/**
	 * The drop-shadow strip occupies the first mShadowOuterCount vertices of mShadowData, and the
	 * inner shadow follows it.
	 */
	private int mShadowOuterCount;
	private int mShadowInnerCount;

	private FloatBuffer mFrontData;
	private FloatBuffer mShadowData;

	/**
	 * Number of scan lines across the curl. The list and buffer capacities in initVariables are
	 * derived from it.
	 */
	private int mMaxSections = 20;

	/**
	 * Per-vertex layout of mFrontData in floats; addVertex must write the fields in exactly this
	 * order.
	 */
	final int VERTEX_DATA_STRIDE = 3 + 2 + 2 + 1; // x,y,z + texU,texV + texMU,texMV + color
	final int VERTEX_OFFSET = 0; // 3
	final int TEXCOORD_OFFSET = VERTEX_OFFSET + 3; // 2
	final int TEXMIRRORED_OFFSET = TEXCOORD_OFFSET + 2; // 2
	final int DIFFUSE_OFFSET = TEXMIRRORED_OFFSET + 2; // 1

	/**
	 * Refilled on every frame from mFrontData and mShadowData by updateVBOs.
	 */
	private VertexData mVBOFront = VertexBuffer.newInstance();
	private VertexData mVBOShadow = VertexBuffer.newInstance();

	/**
	 * Static quads for unbent pages (the whole area and its left and right halves), in a 6-float
	 * layout without the mirrored coordinates.
	 */
	private VertexData mVBOFull = VertexBuffer.newInstance();
	private VertexData mVBOLeftHalf;
	private VertexData mVBORightHalf;
	private GLDrawTexture mGLDrawTexture;
	private GLDrawLine mGLDrawLine;
	private GLDrawShadow mGLDrawShadow;

	public EpubGLPeelRenderer() {
		// Clip-space rectangle with top=1 and bottom=-1. Each quad lists top-left, bottom-left,
		// top-right, bottom-right, so its four vertices form a triangle strip. Every vertex has
		// z=-0.1 and diffuse 1.0, and texture V is 0 at the top.
		RectF rect = new RectF(-1.0f, 1.0f, 1.0f, -1.0f);

		// x,y,z + texU,texV + diffuse
		mVBOFull.setData(app.gl.FloatBufferUtil.createFloatBuffer(new float[] {
				rect.left, rect.top, -0.1f, calcTexCoordU(rect.left), calcTexCoordV(rect.top), 1.0f,
				rect.left, rect.bottom, -0.1f, calcTexCoordU(rect.left), calcTexCoordV(rect.bottom), 1.0f,
				rect.right, rect.top, -0.1f, calcTexCoordU(rect.right), calcTexCoordV(rect.top), 1.0f,
				rect.right, rect.bottom, -0.1f, calcTexCoordU(rect.right), calcTexCoordV(rect.bottom), 1.0f
		}), 6, GL_STATIC_DRAW);

		// The left half ends at x=0 with U=0.5, so it shows only the left half of its texture; the
		// right half starts at the same seam.
		mVBOLeftHalf = VertexBuffer.newInstance();
		mVBOLeftHalf.setData(app.gl.FloatBufferUtil.createFloatBuffer(new float[] {
				rect.left, rect.top, -0.1f, calcTexCoordU(rect.left), calcTexCoordV(rect.top), 1.0f,
				rect.left, rect.bottom, -0.1f, calcTexCoordU(rect.left), calcTexCoordV(rect.bottom), 1.0f,
				0.0f, rect.top, -0.1f, 0.5f, calcTexCoordV(rect.top), 1.0f,
				0.0f, rect.bottom, -0.1f, 0.5f, calcTexCoordV(rect.bottom), 1.0f
		}), 6, GL_STATIC_DRAW);

		mVBORightHalf = VertexBuffer.newInstance();
		mVBORightHalf.setData(app.gl.FloatBufferUtil.createFloatBuffer(new float[] {
				0.0f, rect.top, -0.1f, 0.5f, calcTexCoordV(rect.top), 1.0f,
				0.0f, rect.bottom, -0.1f, 0.5f, calcTexCoordV(rect.bottom), 1.0f,
				rect.right, rect.top, -0.1f, calcTexCoordU(rect.right), calcTexCoordV(rect.top), 1.0f,
				rect.right, rect.bottom, -0.1f, calcTexCoordU(rect.right), calcTexCoordV(rect.bottom), 1.0f
		}), 6, GL_STATIC_DRAW);

		// Allocates the corners, lists and float buffers, which must exist before calcPeelEffect
		// runs.
		initVariables();
		mGLDrawTexture = GLDrawTexture.newInstance();
		mGLDrawLine = GLDrawLine.newInstance();
		mGLDrawShadow = GLDrawShadow.newInstance();
	}

	/**
	 * Appends one vertex as 8 floats and advances mFrontData's position, so successive calls pack
	 * the vertices back to back. The mirrored V repeats V because mirroring flips only U.
	 */
	private void addVertex(PageVertex v) {
		mFrontData.put(v.mX);
		mFrontData.put(v.mY);
		mFrontData.put(v.mZ);
		mFrontData.put(v.mTextureX);
		mFrontData.put(v.mTextureY);
		mFrontData.put(v.mTextureMirrorX);
		mFrontData.put(v.mTextureY); // mTextureVMirrorX
		mFrontData.put(v.mColor);
	}

	/**
	 * Builds the bent page for a fold through position at the given angle, with cylinder radius
	 * RADIUS. Band 0 (x≥0 in the fold frame) stays flat, bands between 0 and -πR wrap onto the
	 * cylinder, and the last band lies flat on top at height 2R. Each vertex is rotated back,
	 * written to mFrontData and, if it is raised, recorded as a shadow point.
	 */
	private void calcPeelEffect(PointF position, float angle, final float RADIUS) {
		float offsetX = position.x;
		float offsetY = position.y;

		// Store the front vertices.
		mFrontData.clear();
		mRotatedVertices.clear();
		mInnerShadowVertices.clear();
		mDropShadowVertices.clear();
		// Insertion sort of the four corners into descending x order, after each one is translated
		// to the fold point and rotated by angle.
		for (int i=0; i<4; i++) {
			PageVertex v = new PageVertex();
			v.set(mPageCorners[i]);
			v.translate(-offsetX, -offsetY);
			v.rotateOverZ(-angle);
			int j;
			for (j=0; j<mRotatedVertices.size(); j++) {
				PageVertex w = mRotatedVertices.get(j);
				if (v.mX > w.mX || v.mX == w.mX && v.mY > w.mY)
					break;
			}
			mRotatedVertices.add(j, v);
		}

		// Edges as index pairs into the sorted corners, each written as (higher x, lower x) as
		// getIntersections requires. The defaults assume corner 3 is diagonal to corner 0. If
		// corner 2 is farther from corner 0, corner 2 is the diagonal one and the pairs become
		// (0,1),(0,3),(1,2),(2,3).
		int[][] edges = {
			{0,1}, {0,2}, {1,3}, {2,3}
		};
		PageVertex pv0, pv2, pv3;
		pv0 = mRotatedVertices.get(0);
		pv2 = mRotatedVertices.get(2);
		pv3 = mRotatedVertices.get(3);
		float d1 = (float)Math.sqrt((float)(Math.pow(pv0.mX-pv2.mX, 2.0)+Math.pow(pv0.mY-pv2.mY, 2.0)));
		float d2 = (float)Math.sqrt((float)(Math.pow(pv0.mX-pv3.mX, 2.0)+Math.pow(pv0.mY-pv3.mY, 2.0)));
		if (d1 > d2) {
			edges[1][1] = 3;
			edges[2][1] = 2;
		}
		mFrontPageVerticesCount = mBackPageVerticesCount = 0;

		// Arc length of half the cylinder. For example R=0.25 gives about 0.785, so the 19 inner
		// steps are about 0.041 apart.
		final float HALF_CIRCUMFERENCE = (float)Math.PI * RADIUS;
		PageVertex v, w;
		mScanLines.clear();
		mScanLines.add(0f);
		for (int i=1; i<mMaxSections; i++) {
			mScanLines.add(-HALF_CIRCUMFERENCE * i / (mMaxSections-1)); // X座標は負値なので符号を変えてある
		}
		// The last scan line sits at the leftmost corner and closes the flat back band.
		mScanLines.add(mRotatedVertices.get(3).mX);
		ArrayList<PageVertex> vlist = new ArrayList<EpubGLPeelRenderer.PageVertex>();

		float previousScanLine = mRotatedVertices.get(0).mX + 1;
		float currentScanLine;
		int currentVerticesCount;

		for (int i=0; i<mScanLines.size(); i++) {
			currentScanLine = mScanLines.get(i);

			// Corners inside the band (both bounds inclusive) are emitted with any edge crossing
			// at their own x, higher y first. A corner whose x crosses two edges is skipped.
			for (int n=0; n<mRotatedVertices.size(); n++) { // 既存の表面頂点があれば
				v = mRotatedVertices.get(n);
				if (currentScanLine <= v.mX && v.mX <= previousScanLine) { // ScanLineの範囲内だったら
					w = new PageVertex();
					w.set(v); // 頂点情報コピー

					List<PageVertex> iList = getIntersections(mRotatedVertices, edges, w.mX);
					if (iList.size()==1 && iList.get(0).mY > v.mY) { // Y軸上において、より遠
						vlist.addAll(iList);
						vlist.add(w);
					} else if (iList.size() <= 1) {
						vlist.add(w);
						vlist.addAll(iList);
					}
				}
			}
			// The scan line's crossings with the page edges. Only a pair is emitted, higher y
			// first, so each scan line adds one rung to the strip.
			List<PageVertex> interVerticesList = getIntersections(mRotatedVertices, edges, currentScanLine);
			if (interVerticesList.size()==2) {
				PageVertex e1 = interVerticesList.get(0);
				PageVertex e2 = interVerticesList.get(1);
				if (e1.mY < e2.mY) {
					vlist.add(e2); // 逆順で追加
					vlist.add(e1); // 正順で出力させるため
				} else {
					vlist.add(e1);
					vlist.add(e2);
				}
			} else {
				interVerticesList.clear();
			}
			currentVerticesCount = vlist.size();

			// z rises steadily as x falls from 0 to -πR, and the bands are visited in that order.
			// So every front vertex is written before every back one, which the draw ranges rely
			// on.
			for (int n=0; n<currentVerticesCount; n++) {
				v = vlist.get(n);

				if (i==0) { // 一番左のスキャンラインは表面
					mFrontPageVerticesCount++;

				} else if (i==mScanLines.size()-1 || HALF_CIRCUMFERENCE==0) { // 一番右のスクリーンラインは裏面
					// Flat back: the point is mirrored about x=-πR/2 and raised to 2R; with
					// R=0.25, x=-1 moves to 0.215. A zero radius sends every band after the first
					// here, folding the page flat.
					v.mX = -v.mX - HALF_CIRCUMFERENCE;
					v.mZ = 2 * RADIUS;
					v.mShadowX = -v.mShadowX;
					v.mColor = mBackAlpha;
					mBackPageVerticesCount++;

				} else {
					// Arc length x maps to the angle x/R, from 0 to -π. x=-πR/2 gives x=-R and
					// z=R, the middle of the curl. Points at z≥R face away and count as back.
					// Since sin lies in [-1,0], sqrt(sin+1) runs 0..1, so front brightness is
					// 0.7..1.0 and back brightness is mBackAlpha times 0.4..1.0.
					double sx = v.mX / HALF_CIRCUMFERENCE * (float)Math.PI;
					float cx = (float)Math.cos(sx);
					float sxv = (float)Math.sin(sx);
					v.mX = RADIUS * sxv;
					v.mZ = RADIUS - RADIUS * cx;
					v.mShadowX = v.mShadowX * cx;

					if (v.mZ >= RADIUS) {
						v.mColor = mBackAlpha * ((float)Math.sqrt(sxv+1) * 0.60f + 0.40f);
						mBackPageVerticesCount++;
					} else {
						v.mColor = (float)Math.sqrt(sxv+1) * 0.30f + 0.70f;
						mFrontPageVerticesCount++;
					}
				}
				// Undoes the rotation and translation applied to the corners, returning to screen
				// coordinates.
				v.rotateOverZ(angle);
				v.translate(offsetX, offsetY);
				addVertex(v);

				// Points on the lower curl (0<z≤R) cast the drop shadow, offset along -(cos angle,
				// sin angle)·z/2 with intensity z/R. Points above R cast the inner shadow along
				// their shadow direction scaled by (z-R)/3, with intensity (z-R)/(2R), at most
				// 0.5. Flat front points cast none.
				if (0.0f < v.mZ && v.mZ <= RADIUS) {
					ShadowVertex shadow = new ShadowVertex();
					shadow.mX = v.mX;
					shadow.mY = v.mY;
					shadow.mZ = v.mZ;
					shadow.mShadowX = -(float)Math.cos(angle) * v.mZ / 2.0f;
					shadow.mShadowY = -(float)Math.sin(angle) * v.mZ / 2.0f;
					shadow.mShadowColor = v.mZ / RADIUS;
					// Inserting at (size+1)/2 builds a loop. Adding a,b,c,d,e,f in turn gives
					// a,c,e,f,d,b: the first point of each pair runs forward along one edge, and
					// the second runs back along the other.
					mDropShadowVertices.add((mDropShadowVertices.size()+1)/2, shadow);

				} else if (RADIUS < v.mZ) {
					ShadowVertex shadow = new ShadowVertex();
					shadow.mX = v.mX;
					shadow.mY = v.mY;
					shadow.mZ = v.mZ;
					shadow.mShadowX = v.mShadowX * ((v.mZ-RADIUS) / 3.0f);
					shadow.mShadowY = v.mShadowY * ((v.mZ-RADIUS) / 3.0f);
					shadow.mShadowColor = (shadow.mZ - RADIUS) / (RADIUS * 2f);
					mInnerShadowVertices.add((mInnerShadowVertices.size()+1)/2, shadow);
				}
			}

			vlist.clear();
			previousScanLine = currentScanLine;
		}

		mFrontData.position(0);

		// Each shadow point becomes two strip vertices: the point itself with alpha from its
		// intensity, and the displaced outer point with alpha 0, so the shadow fades outward.
		mShadowData.clear();
		mShadowOuterCount = 0;
		for (ShadowVertex sv : mDropShadowVertices) {
			mShadowData.put(sv.mX);
			mShadowData.put(sv.mY);
			mShadowData.put(sv.mZ);
			mShadowData.put(SColor.interpolate(0.0f, mShadowInnerAlpha, sv.mShadowColor));

			mShadowData.put(sv.mX+sv.mShadowX);
			mShadowData.put(sv.mY+sv.mShadowY);
			mShadowData.put(sv.mZ);
			mShadowData.put(SColor.interpolate(0.0f, mShadowInnerAlpha, 0.0f));

			mShadowOuterCount += 2;
		}
		mShadowInnerCount = 0;
		for (ShadowVertex sv : mInnerShadowVertices) {
			mShadowData.put(sv.mX);
			mShadowData.put(sv.mY);
			mShadowData.put(sv.mZ);
			mShadowData.put(SColor.interpolate(0.0f, mShadowInnerAlpha, sv.mShadowColor));

			mShadowData.put(sv.mX+sv.mShadowX);
			mShadowData.put(sv.mY+sv.mShadowY);
			mShadowData.put(sv.mZ);
			mShadowData.put(SColor.interpolate(0.0f, mShadowInnerAlpha, 0.0f));

			mShadowInnerCount += 2;
		}
		mShadowData.position(0);
	}

	/**
	 * Maps x in -1..1 to U in 0..1: -1→0, 0→0.5, 1→1.
	 */
	private float calcTexCoordU(float x) {
		return (x + 1f) / 2f;
	}

	/**
	 * Maps y in -1..1 to V with the axis flipped: 1→0, -1→1.
	 */
	private float calcTexCoordV(float y) {
		return 1f - (y + 1f) / 2f;
	}

	/**
	 * Clamps to [min,max]; if min is greater than max, the result is min.
	 */
	private float clip(float value, float min, float max) {
		value = (value > max)? max : value;
		value = (value < min)? min : value;
		return value;
	}

	/**
	 * Starts two vertices before the first back vertex (never below 0), so the strip begins on the
	 * last front rung and joins the curl without a gap. It uses the normal texture coordinates,
	 * dimmed by each vertex's diffuse value.
	 */
	private void drawBackSurface(TextureSource pageImage, FloatBuffer mvMatrix) {
		int frontStart = Math.max(0, mFrontPageVerticesCount - 2);
		int frontEnd = mFrontPageVerticesCount + mBackPageVerticesCount;
		int count = frontEnd - frontStart;
		mVBOFront.bind();
		mGLDrawTexture.useProgram();
		glActiveTexture(GL_TEXTURE1);
		glBindTexture(GL_TEXTURE_2D, pageImage.getTexId());
		mGLDrawTexture.set_uTex(1);
		mGLDrawTexture.set_uPVMatrix(mvMatrix);
		mGLDrawTexture.set_aPosition(mVBOFront.stride() * SIZE_OF_FLOAT, VERTEX_OFFSET);
		mGLDrawTexture.set_aTexCoord(mVBOFront.stride() * SIZE_OF_FLOAT, TEXCOORD_OFFSET * SIZE_OF_FLOAT);
		mGLDrawTexture.set_aDiffuse(mVBOFront.stride() * SIZE_OF_FLOAT, DIFFUSE_OFFSET * SIZE_OF_FLOAT);
		glDrawArrays(GL_TRIANGLE_STRIP, frontStart, count);
		mGLDrawTexture.release();
		mVBOFront.unbind();
		if (bShowDebugLine)
			drawWireFrameBack(mvMatrix);
	}

	/**
	 * The 6-float quad layout puts diffuse at float 5 rather than DIFFUSE_OFFSET, hence
	 * TEXCOORD_OFFSET+2.
	 */
	private void drawBackground(VertexData vbo, TextureSource pageImage, FloatBuffer mvMatrix) {
		vbo.bind();
		mGLDrawTexture.useProgram();
		glActiveTexture(GL_TEXTURE1);
		glBindTexture(GL_TEXTURE_2D, pageImage.getTexId());
		mGLDrawTexture.set_uTex(1);
		mGLDrawTexture.set_uPVMatrix(mvMatrix);
		mGLDrawTexture.set_aPosition(vbo.stride() * SIZE_OF_FLOAT, VERTEX_OFFSET);
		mGLDrawTexture.set_aTexCoord(vbo.stride() * SIZE_OF_FLOAT, TEXCOORD_OFFSET * SIZE_OF_FLOAT);
		mGLDrawTexture.set_aDiffuse(vbo.stride() * SIZE_OF_FLOAT, (TEXCOORD_OFFSET+2) * SIZE_OF_FLOAT);
		glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
		mGLDrawTexture.release();
		vbo.unbind();
	}

	/**
	 * Draws only the first mFrontPageVerticesCount vertices: the flat front and the lower half of
	 * the curl.
	 */
	private void drawFrontSurface(TextureSource pageImage, FloatBuffer mvMatrix) {
		mVBOFront.bind();
		mGLDrawTexture.useProgram();
		glActiveTexture(GL_TEXTURE1);
		glBindTexture(GL_TEXTURE_2D, pageImage.getTexId());
		mGLDrawTexture.set_uTex(1);
		mGLDrawTexture.set_uPVMatrix(mvMatrix);
		mGLDrawTexture.set_aPosition(mVBOFront.stride() * SIZE_OF_FLOAT, VERTEX_OFFSET);
		mGLDrawTexture.set_aTexCoord(mVBOFront.stride() * SIZE_OF_FLOAT, TEXCOORD_OFFSET * SIZE_OF_FLOAT);
		mGLDrawTexture.set_aDiffuse(mVBOFront.stride() * SIZE_OF_FLOAT, DIFFUSE_OFFSET * SIZE_OF_FLOAT);
		glDrawArrays(GL_TRIANGLE_STRIP, 0, mFrontPageVerticesCount);
		mGLDrawTexture.release();
		mVBOFront.unbind();
		if (bShowDebugLine)
			drawWireFrame(mvMatrix);
	}

	/**
	 * Uses the same range as drawBackSurface but samples the mirrored U (1-u). A back point at
	 * x=0.8 (u=0.9) reads u=0.1, so the turned sheet shows the opposite side of texture 1.
	 */
	private void drawMirroredSurface(TextureSource pageImage, FloatBuffer mvMatrix) {
		int frontStart = Math.max(0, mFrontPageVerticesCount - 2);
		int frontEnd = mFrontPageVerticesCount + mBackPageVerticesCount;
		int count = frontEnd - frontStart;
		mVBOFront.bind();
		mGLDrawTexture.useProgram();
		glActiveTexture(GL_TEXTURE1);
		glBindTexture(GL_TEXTURE_2D, pageImage.getTexId());
		mGLDrawTexture.set_uTex(1);
		mGLDrawTexture.set_uPVMatrix(mvMatrix);
		mGLDrawTexture.set_aPosition(mVBOFront.stride() * SIZE_OF_FLOAT, VERTEX_OFFSET);
		mGLDrawTexture.set_aTexCoord(mVBOFront.stride() * SIZE_OF_FLOAT, TEXMIRRORED_OFFSET * SIZE_OF_FLOAT);
		mGLDrawTexture.set_aDiffuse(mVBOFront.stride() * SIZE_OF_FLOAT, DIFFUSE_OFFSET * SIZE_OF_FLOAT);
		glDrawArrays(GL_TRIANGLE_STRIP, frontStart, count);
		mGLDrawTexture.release();
		mVBOFront.unbind();
	}


	/**
	 * Blends both shadow strips onto what is already in the framebuffer, so it must follow the
	 * surfaces it darkens. Blending is switched off again before it returns.
	 */
	private void drawShadow(FloatBuffer mvMatrix) {
		glEnable(GL_BLEND);
		glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

		mVBOShadow.bind();
		if (bShadowLine) {
			mGLDrawLine.useProgram();
			mGLDrawLine.set_uPVMatrix(mvMatrix);
			mGLDrawLine.set_uLineColor(1, 1, 1, 1);
			mGLDrawLine.set_aPosition(mVBOShadow.stride() * SIZE_OF_FLOAT, SHADOW_POSITION);
			glDrawArrays(GL_LINE_STRIP, 0, mShadowOuterCount);
			glDrawArrays(GL_LINE_STRIP, mShadowOuterCount, mShadowInnerCount);
			mGLDrawLine.release();
		}
		mGLDrawShadow.useProgram();
		mGLDrawShadow.set_uPVMatrix(mvMatrix);
		mGLDrawShadow.set_aPosition(mVBOShadow.stride() * SIZE_OF_FLOAT, SHADOW_POSITION);
		mGLDrawShadow.set_aAlpha(mVBOShadow.stride() * SIZE_OF_FLOAT, SHADOW_ALPHA * SIZE_OF_FLOAT);
		glDrawArrays(GL_TRIANGLE_STRIP, 0, mShadowOuterCount);
		glDrawArrays(GL_TRIANGLE_STRIP, mShadowOuterCount, mShadowInnerCount);
		mGLDrawShadow.release();
		glBindBuffer(GL_ARRAY_BUFFER, 0);
		glDisable(GL_BLEND);
		mVBOShadow.unbind();
	}

	/**
	 * Debug outline of the front range in blue, 4 px wide.
	 */
	private void drawWireFrame(FloatBuffer mvMatrix) {
		glLineWidth(4);
		mVBOFront.bind();
		mGLDrawLine.useProgram();
		mGLDrawLine.set_uPVMatrix(mvMatrix);
		mGLDrawLine.set_uLineColor(0, 0, 1, 1);
		mGLDrawLine.set_aPosition(mVBOFront.stride() * SIZE_OF_FLOAT, VERTEX_OFFSET);
		glDrawArrays(GL_LINE_STRIP, 0, mFrontPageVerticesCount);
		mGLDrawLine.release();
		mVBOFront.unbind();
	}

	/**
	 * Debug outline, in red, of the same range that drawBackSurface draws.
	 */
	private void drawWireFrameBack(FloatBuffer mvMatrix) {
		int frontStart = Math.max(0, mFrontPageVerticesCount - 2);
		int frontEnd = mFrontPageVerticesCount + mBackPageVerticesCount;
		int count = frontEnd - frontStart;
		glLineWidth(4);
		mVBOFront.bind();
		mGLDrawLine.useProgram();
		mGLDrawLine.set_uPVMatrix(mvMatrix);
		mGLDrawLine.set_uLineColor(1, 0, 0, 1);
		mGLDrawLine.set_aPosition(mVBOFront.stride() * SIZE_OF_FLOAT, VERTEX_OFFSET);
		glDrawArrays(GL_LINE_STRIP, frontStart, count);
		mGLDrawLine.release();
		mVBOFront.unbind();
	}

	/**
	 * Returns a new vertex for each edge that the line x=scanLineX crosses strictly between its
	 * ends. ratio is 0 at the lower-x end and 1 at the higher-x end; ends at -1 and 1 with
	 * scanLineX=0 give 0.5. A line through a corner gets no point from the edges that meet there.
	 */
	private List<PageVertex> getIntersections(List<PageVertex> vertices, int[][] edges, float scanLineX) {
		PageVertex v1, v2;
		List<PageVertex> points = new ArrayList<PageVertex>(2);
		for (int i=0; i<edges.length; i++) {
			v1 = vertices.get(edges[i][0]);
			v2 = vertices.get(edges[i][1]);
			if (v2.mX < scanLineX && scanLineX < v1.mX) {
				float ratio = (scanLineX - v2.mX) / (v1.mX - v2.mX);
				PageVertex vIntersection = new PageVertex();
				vIntersection.set(v2);
				vIntersection.mX = scanLineX;
				vIntersection.mY = MathUtils2.interpolate(v1.mY, v2.mY, ratio, vIntersection.mY);
				vIntersection.mTextureX = MathUtils2.interpolate(v1.mTextureX, v2.mTextureX, ratio, vIntersection.mTextureX);
				vIntersection.mTextureMirrorX = MathUtils2.interpolate(v1.mTextureMirrorX, v2.mTextureMirrorX, ratio, vIntersection.mTextureMirrorX);
				vIntersection.mTextureY = MathUtils2.interpolate(v1.mTextureY, v2.mTextureY, ratio, vIntersection.mTextureY);
				vIntersection.mShadowX = MathUtils2.interpolate(v1.mShadowX, v2.mShadowX, ratio, vIntersection.mShadowX);
				vIntersection.mShadowY = MathUtils2.interpolate(v1.mShadowY, v2.mShadowY, ratio, vIntersection.mShadowY);
				points.add(vIntersection);
			}
		}
		return points;
	}

	/**
	 * Capacities scale with mMaxSections. Each scan line adds at most two vertices, and each
	 * corner adds at most two (itself and one crossing).
	 */
	private void initVariables() {
		mPageCorners = new PageVertex[4];
		for (int i=0; i<mPageCorners.length; i++)
			mPageCorners[i] = new PageVertex();

		mRotatedVertices = new ArrayList<PageVertex>(4);
		mScanLines = new ArrayList<Float> (mMaxSections+2);

		mFrontData = app.gl.FloatBufferUtil.allocateFloatBuffer((mMaxSections * 2 + 8) * 4 * 4);
		mShadowData = app.gl.FloatBufferUtil.allocateFloatBuffer((mMaxSections + 2) * 4 * 8);

		mInnerShadowVertices = new ArrayList<ShadowVertex>((mMaxSections + 2) * 2);
		mDropShadowVertices = new ArrayList<ShadowVertex>((mMaxSections + 2) * 2);
	}


	public static IRendererFunction newInstance() {
		return new EpubGLPeelRenderer();
	}


	/**
	 * Binds page data to a texture, then rebuilds the texture for the current bookmark size and
	 * density.
	 */
	private void setPageData(IPageTexture iPageTexture, IPageData iPageData, float density) {
		iPageTexture.setPageData(iPageData);
		iPageTexture.updateTexture(bmSize, density);
	}

	/**
	 * Takes the full width as twice the rectangle's right edge, so with left=0 the page spans x
	 * from -1 to 0. For y, top 0 and bottom 800 give -1 and 1, while top 50 and bottom 750 give
	 * -0.875 and 0.875.
	 */
	private void setPeelViewportAsLeft(RectF rect) {
		float widthRate = 2 * rect.right;
		float heightRate = rect.bottom + rect.top;

		mPeelViewport.left = 2 * rect.left / widthRate - 1.0f;
		mPeelViewport.right = 0.0f;
		mPeelViewport.top = 2 * rect.top / heightRate - 1.0f;
		mPeelViewport.bottom = 2 * rect.bottom / heightRate - 1.0f;
	}

	/**
	 * Takes the full width as twice the left edge, so left 500 and right 1000 give x from 0 to 1.
	 */
	private void setPeelViewportAsRight(RectF rect) {
		float widthRate = 2 * rect.left;
		float heightRate = rect.bottom + rect.top;

		mPeelViewport.left = 0.0f;
		mPeelViewport.right = 2 * rect.right / widthRate - 1.0f;
		mPeelViewport.top = 2 * rect.top / heightRate - 1.0f;
		mPeelViewport.bottom = 2 * rect.bottom / heightRate - 1.0f;
	}

	/**
	 * Centred page: left 100 and right 900 give x from -0.8 to 0.8.
	 */
	private void setPeelViewportAsSpread(RectF rect) {
		float widthRate = rect.left + rect.right;
		float heightRate = rect.bottom + rect.top;

		mPeelViewport.left = 2 * rect.left / widthRate - 1.0f;
		mPeelViewport.right = 2 * rect.right / widthRate - 1.0f;
		mPeelViewport.top = 2 * rect.top / heightRate - 1.0f;
		mPeelViewport.bottom = 2 * rect.bottom / heightRate - 1.0f;
	}

	/**
	 * Texture U comes from position and the mirrored U is 1-U. The diagonal, outward shadow
	 * directions of ±1.4 per axis feed the inner shadow.
	 */
	private synchronized void setRectangle(float x1, float y1, float x2, float y2) {
		PageVertex v;
		v = mPageCorners[0]; v.mX = x1; v.mY = y2; v.mTextureX = calcTexCoordU(v.mX); v.mTextureMirrorX = 1f - v.mTextureX; v.mTextureY = calcTexCoordV(v.mY);
		v.mShadowX = -1.4f; v.mShadowY = 1.4f;
		v = mPageCorners[1]; v.mX = x1; v.mY = y1; v.mTextureX = calcTexCoordU(v.mX); v.mTextureMirrorX = 1f - v.mTextureX; v.mTextureY = calcTexCoordV(v.mY);
		v.mShadowX = -1.4f; v.mShadowY = -1.4f;
		v = mPageCorners[2]; v.mX = x2; v.mY = y2; v.mTextureX = calcTexCoordU(v.mX); v.mTextureMirrorX = 1f - v.mTextureX; v.mTextureY = calcTexCoordV(v.mY);
		v.mShadowX = 1.4f; v.mShadowY = 1.4f;
		v = mPageCorners[3]; v.mX = x2; v.mY = y1; v.mTextureX = calcTexCoordU(v.mX); v.mTextureMirrorX = 1f - v.mTextureX; v.mTextureY = calcTexCoordV(v.mY);
		v.mShadowX = 1.4f; v.mShadowY = -1.4f;
	}

	/**
	 * Must follow calcPeelEffect and come before any draw helper; stream usage suits data rebuilt
	 * on every frame.
	 */
	private void updateVBOs() {
		mFrontData.position(0);
		mVBOFront.setData(mFrontData, VERTEX_DATA_STRIDE, GL_STREAM_DRAW);
		mShadowData.position(0);
		mVBOShadow.setData(mShadowData, SHADOW_STRIDE, GL_STREAM_DRAW);
	}


	@Override
	public void setup(int width, int height) {
	}


	/**
	 * Makes the next draw() choose the start edge, anchor, brightness and viewport again.
	 */
	@Override
	public void reset() {
		bPeelInit = false;
	}


	/**
	 * pageDirection 0 or 1 selects the branches commented LTR and RTL, and -1 draws only the
	 * current page. Operation direction 1 or 2 selects the edge that peels and the neighbouring
	 * page shown, while 0 draws only the current page.
	 */
	@Override
	public void draw(IDrawingContext iDrawingContext, float[] startPos, float[] endPos, IPageRenderer.IOperation operation) {
		bmSize = iDrawingContext.getBookmarkSize();

		IPageData[] datas = iDrawingContext.getPageData();
		IEpubPageInfo iPageInfo = datas[1].getPageInfo();

		int pageDirection = iDrawingContext.getPageDirection();
		int direction = operation.direction();
		// Doubled drag deltas with the y sign reversed: start (0.9,0.5) and end (0.6,0.4) give
		// movX=0.6 and movY=-0.2.
		float movX = 2 * (startPos[0] - endPos[0]);
		float movY = -2 * (startPos[1] - endPos[1]);
		float radius = 0;
		FloatBuffer mvMatrix = app.gl.FloatBufferUtil.createFloatBuffer(iDrawingContext.getPvMatrix());

		// viewType 1 is treated as a two-page spread; any other value as a single page.
		boolean isSpread = (iPageInfo.getViewType()==1);

		/// 初期設定
		if (!bPeelInit) {
			// 投影領域領域を設定する
			IEpubViewport iViewport = iPageInfo.getViewport();
			// Each branch sets the start edge (x=+1 or -1), the anchor sign, the back brightness
			// and the clip-space page rectangle. A spread uses its right or left half, and a
			// single page uses the centre viewport.
			switch (pageDirection) {
			case 0: // LTR
				switch (direction) {
				case 1:
					if (isSpread) {
						mAnchorOffset = +mAnchorOffsetForLTR;
						position.set(1f, 0f);
						mBackAlpha = mBackAlphaTwoPage;
						setPeelViewportAsRight(iViewport.getRightViewport());
					} else {
						mAnchorOffset = +mAnchorOffsetForLTR;
						position.set(1f, 0f);
						mBackAlpha = mBackAlphaSinglePage;
						setPeelViewportAsSpread(iViewport.getCenterViewport());
					}
					bPeelInit = true;
					break;
				case 2:
					if (isSpread) {
						mAnchorOffset = -mAnchorOffsetForLTR;
						position.set(-1f, 0f);
						mBackAlpha = mBackAlphaTwoPage;
						setPeelViewportAsLeft(iViewport.getLeftViewport());
					} else {
						mAnchorOffset = +mAnchorOffsetForLTR;
						position.set(-1f, 0f);
						mBackAlpha = mBackAlphaSinglePage;
						setPeelViewportAsSpread(iViewport.getCenterViewport());
					}
					bPeelInit = true;
					break;
				}
				break;

			case 1: // RTL
				switch (direction) {
				case 1:
					if (isSpread) {
						mAnchorOffset = +mAnchorOffsetForRTL;
						position.set(-1f, 0f);
						mBackAlpha = mBackAlphaTwoPage;
						setPeelViewportAsLeft(iViewport.getLeftViewport());
					} else {
						mAnchorOffset = +mAnchorOffsetForRTL;
						position.set(-1f, 0f);
						mBackAlpha = mBackAlphaSinglePage;
						setPeelViewportAsSpread(iViewport.getCenterViewport());
					}
					bPeelInit = true;
					break;
				case 2:
					if (isSpread) {
						mAnchorOffset = -mAnchorOffsetForRTL;
						position.set(1f, 0f);
						mBackAlpha = mBackAlphaTwoPage;
						setPeelViewportAsRight(iViewport.getRightViewport());
					} else {
						mAnchorOffset = +mAnchorOffsetForRTL;
						position.set(1f, 0f);
						mBackAlpha = mBackAlphaSinglePage;
						setPeelViewportAsSpread(iViewport.getCenterViewport());
					}
					bPeelInit = true;
					break;
				}
				break;
			}
		}

		/// 位置設定
		PointF vertexCentralPoint = new PointF();
		// The fold point moves 1.25 times the doubled drag: position.x=1 with movX=-0.4 gives 0.5.
		// In a spread x is clamped to its own half (0..1 or -1..0), on a single page to -1..1, and
		// y is clamped to -1..1 in every branch.
		float movFactor = 1.25f;

		switch (pageDirection) {
		case 0: // LTR
			switch (direction) {
			case 1:
				if (isSpread) vertexCentralPoint.set(clip(position.x + movFactor * movX, 0f, 1f), clip(position.y + movY, -1f, 1f));
				else vertexCentralPoint.set(clip(position.x + movFactor * movX, -1f, 1f), clip(position.y + movY, -1f, 1f));
				break;
			case 2:
				if (isSpread) vertexCentralPoint.set(clip(position.x + movFactor * movX, -1f, 0f), clip(position.y + movY, -1f, 1f));
				else vertexCentralPoint.set(clip(position.x + movFactor * movX, -1f, 1f), clip(position.y + movY, -1f, 1f));
				break;
			}
			break;

		case 1: // RTL
			switch (direction) {
			case 1:
				if (isSpread) vertexCentralPoint.set(clip(position.x + movFactor * movX, -1f, 0f), clip(position.y + movY, -1f, 1f));
				else vertexCentralPoint.set(clip(position.x + movFactor * movX, -1f, 1f), clip(position.y + movY, -1f, 1f));
				break;
			case 2:
				if (isSpread) vertexCentralPoint.set(clip(position.x + movFactor * movX, 0f, 1f), clip(position.y + movY, -1f, 1f));
				else vertexCentralPoint.set(clip(position.x + movFactor * movX, -1f, 1f), clip(position.y + movY, -1f, 1f));
				break;
			}
			break;
		}


		/// ピール計算
		// (a) 実際スクリーンでのアンカーポイント位置からの距離
		final float distance = -mAnchorOffset;

		// (b) 反転半径 and the allowed range of the corner's y
		float cornerMax = 0;
		float cornerMin = 0;
		float x = vertexCentralPoint.x;
		float ratio;

		// Spread: R=|x|/4, which is 0 at the spine x=0 and 0.25 at the outer edge, with |corner| ≤
		// |x|. Single page LTR: R=0.15x+0.15, from 0 at x=-1 to 0.3 at x=1, with |corner| ≤
		// (x+1)/2; RTL mirrors both.
		switch (pageDirection) {
		case 0: // LTR
			switch (direction) {
			case 1:
				if (isSpread) {
					setRectangle(0.0f, mPeelViewport.top, mPeelViewport.right, mPeelViewport.bottom);
					radius = x * 0.25f;
					cornerMax = x;
					cornerMin = -x;
				} else {
					setRectangle(mPeelViewport.left, mPeelViewport.top, mPeelViewport.right, mPeelViewport.bottom);
					radius = x * 0.15f + 0.15f;
					ratio = (x + 1.0f) / 2.0f;
					cornerMax = ratio;
					cornerMin = -ratio;
				}
				break;
			case 2:
				if (isSpread) {
					setRectangle(mPeelViewport.left, mPeelViewport.top, 0.0f, mPeelViewport.bottom);
					radius = -x * 0.25f;
					cornerMax = -x;
					cornerMin = x;
				} else {
					setRectangle(mPeelViewport.left, mPeelViewport.top, mPeelViewport.right, mPeelViewport.bottom);
					radius = x * 0.15f + 0.15f;
					ratio = (x + 1.0f) / 2.0f;
					cornerMax = ratio;
					cornerMin = -ratio;
				}
				break;
			}
			break;

		case 1: // RTL
			switch (direction) {
			case 1:
				if (isSpread) {
					setRectangle(mPeelViewport.left, mPeelViewport.top, 0.0f, mPeelViewport.bottom);
					radius = x * -0.25f;
					cornerMax = -x;
					cornerMin = x;
				} else {
					setRectangle(mPeelViewport.left, mPeelViewport.top, mPeelViewport.right, mPeelViewport.bottom);
					radius = 0.15f - x * 0.15f;
					ratio = (x - 1.0f) / -2.0f;
					cornerMax = ratio;
					cornerMin = -ratio;
				}
				break;
			case 2:
				if (isSpread) {
					setRectangle(0.0f, mPeelViewport.top, mPeelViewport.right, mPeelViewport.bottom);
					radius = -x * -0.25f;
					cornerMax = x;
					cornerMin = -x;
				} else {
					setRectangle(mPeelViewport.left, mPeelViewport.top, mPeelViewport.right, mPeelViewport.bottom);
					radius = 0.15f - x * 0.15f;
					ratio = (x - 1.0f) / -2.0f;
					cornerMax = ratio;
					cornerMin = -ratio;
				}
				break;
			}
			break;
		}

		// (c) 角度計算
		float corner = vertexCentralPoint.y;
		// Clamping y into the corner range narrows the allowed tilt as the fold nears the spine or
		// the far edge.
		corner = (corner > cornerMax) ? cornerMax : corner;
		corner = (corner < cornerMin) ? cornerMin : corner;

		// With distance -2 and corner 0 the angle is π, so the side of the fold with lower x stays
		// flat. Corner 1 gives acos(-2/√5)≈2.68, which is negated to -2.68. |distance| is 2, so
		// the hypotenuse is never zero.
		float postion = (float)Math.sqrt(corner * corner + distance * distance);
		float angle = (float)Math.acos(distance / postion);
		angle = (corner > 0) ? -angle : angle;

		// On a single page, direction 2 reverses the tilt, so -2.68 becomes 2.68.
		if (!isSpread && direction==2) angle = -angle;

		Object[] ObjectAry = { vertexCentralPoint.x, vertexCentralPoint.y, angle, radius };
		Logger2.debug(ObjectAry);

		// Geometry is built and uploaded before any draw call reads the VBOs or vertex counts.
		calcPeelEffect(vertexCentralPoint, angle, radius);
		updateVBOs();

		// datas[1] (icc) goes to texture 0; texture 1 receives irp for direction 1 and idlp for
		// direction 2.
		IPageData idlp = datas[0];
		IPageData icc = datas[1];
		IPageData irp = datas[2];
		IPageTexture[] iTextures = iDrawingContext.getPageTextures();
		IPageTexture iTexture0 = iTextures[0];
		// Below, a squared drag under 0.01 (movX=movY=0.06 gives 0.0072) calls frameChange, but
		// only for the sv context and page data types.
		float density = iDrawingContext.getDensity();

		// 動きが小さき場合にページ遷移させる
		if ((movX*movX + movY*movY) < 0.01 && iDrawingContext instanceof ISvDrawingContext && icc instanceof ISvPageData)
			((ISvDrawingContext)iDrawingContext).frameChange((ISvPageData)icc);

		setPageData(iTexture0, icc, density);

		IPageTexture iTexture1;
		// Each peel branch draws backgrounds, then the turning sheet's front, then the shadow,
		// then its back. The shadow blends onto the surfaces already drawn, and the back follows
		// it so it is not darkened.
		switch (pageDirection) {
		case 0:
			switch (direction) {
			// Direction 0: no peel, only the current page on the full quad.
			case 0:
				if (iTexture0.isAvailable()) drawBackground(mVBOFull, iTexture0, mvMatrix);
				break;

			// Spread: texture 0 sits on the left half and is the sheet's front, and texture 1
			// fills the right half and is mirrored onto the sheet's back. Single page: texture 1
			// fills the background, and both faces of the sheet use texture 0.
			case 1:
				iTexture1 = iTextures[1];
				setPageData(iTexture1, irp, density);
				if (isSpread) {
					if (iTexture0.isAvailable()) drawBackground(mVBOLeftHalf, iTexture0, mvMatrix);
					if (iTexture1.isAvailable()) drawBackground(mVBORightHalf, iTexture1, mvMatrix);
					if (iTexture0.isAvailable()) drawFrontSurface(iTexture0, mvMatrix);
					drawShadow(mvMatrix);
					if (iTexture1.isAvailable()) drawMirroredSurface(iTexture1, mvMatrix);

				} else {
					if (iTexture1.isAvailable()) drawBackground(mVBOFull, iTexture1, mvMatrix);
					if (iTexture0.isAvailable()) drawFrontSurface(iTexture0, mvMatrix);
					drawShadow(mvMatrix);
					if (iTexture0.isAvailable()) drawBackSurface(iTexture0, mvMatrix);
				}
				break;

			// Direction 2 swaps the roles on a single page: texture 0 stays underneath and texture
			// 1 is the sheet being turned over it.
			case 2:
				iTexture1 = iTextures[1];
				setPageData(iTexture1, idlp, density);

				if (isSpread) {
					if (iTexture1.isAvailable()) drawBackground(mVBOLeftHalf, iTexture1, mvMatrix);
					if (iTexture0.isAvailable()) {
						drawBackground(mVBORightHalf, iTexture0, mvMatrix);
						drawFrontSurface(iTexture0, mvMatrix);
					}
					drawShadow(mvMatrix);
					if (iTexture1.isAvailable()) drawMirroredSurface(iTexture1, mvMatrix);

				} else {
					if (iTexture0.isAvailable()) drawBackground(mVBOFull, iTexture0, mvMatrix);
					if (iTexture1.isAvailable()) drawFrontSurface(iTexture1, mvMatrix);
					drawShadow(mvMatrix);
					if (iTexture1.isAvailable()) drawBackSurface(iTexture1, mvMatrix);
				}
				break;
			}
			break;

		case 1:
			switch (direction) {
			case 0:
				if (iTexture0.isAvailable()) drawBackground(mVBOFull, iTexture0, mvMatrix);
				break;

			case 1:
				iTexture1 = iTextures[1];
				setPageData(iTexture1, irp, density);
				if (isSpread) {
					if (iTexture1.isAvailable()) drawBackground(mVBOLeftHalf, iTexture1, mvMatrix);
					if (iTexture0.isAvailable()) {
						drawBackground(mVBORightHalf, iTexture0, mvMatrix);
						drawFrontSurface(iTexture0, mvMatrix);
					}
					// In this branch the shadow and the mirrored back are drawn only when texture
					// 1 is available.
					if (iTexture1.isAvailable()) {
						drawShadow(mvMatrix);
						drawMirroredSurface(iTexture1, mvMatrix);
					}

				} else {
					if (iTexture1.isAvailable()) drawBackground(mVBOFull, iTexture1, mvMatrix);
					if (iTexture0.isAvailable()) drawFrontSurface(iTexture0, mvMatrix);
					drawShadow(mvMatrix);
					if (iTexture0.isAvailable()) drawBackSurface(iTexture0, mvMatrix);
				}
				break;

			case 2:
				iTexture1 = iTextures[1];
				setPageData(iTexture1, idlp, density);

				if (isSpread) {
					if (iTexture0.isAvailable()) drawBackground(mVBOLeftHalf, iTexture0, mvMatrix);
					if (iTexture1.isAvailable()) drawBackground(mVBORightHalf, iTexture1, mvMatrix);
					if (iTexture0.isAvailable()) drawFrontSurface(iTexture0, mvMatrix);
					drawShadow(mvMatrix);
					if (iTexture1.isAvailable()) drawMirroredSurface(iTexture1, mvMatrix);

				} else {
					if (iTexture0.isAvailable()) drawBackground(mVBOFull, iTexture0, mvMatrix);
					if (iTexture1.isAvailable()) drawFrontSurface(iTexture1, mvMatrix);
					drawShadow(mvMatrix);
					if (iTexture1.isAvailable()) drawBackSurface(iTexture1, mvMatrix);
				}
				break;
			}
			break;

		// pageDirection -1 draws the current page alone.
		case -1:
			if (iTexture0.isAvailable()) drawBackground(mVBOFull, iTexture0, mvMatrix);
			break;
		}
	}

}
