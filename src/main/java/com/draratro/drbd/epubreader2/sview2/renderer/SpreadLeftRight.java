/*
 * Holds one two-page spread, a left and a right page either of which may be null, and draws it
 * with OpenGL ES 2.0 through a renderer that supplies projection matrices, textures, VBOs and
 * shader programs. update must run before draw: it lets each page refresh its bitmap and then
 * sizes that page's rectangle from the bitmap. draw reads those rectangles to shift each page half
 * its width away from the centre line. The 32-float local matrix keeps the left transform at
 * offset 0 and the right one at offset 16; draw fills both, and onTap reuses them with the VBO
 * last drawn on each side. A missing page's slot is drawn as a single-colour quad the size of the
 * other page.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.draratro.drbd.epubreader2.sview2.ISv2PageData;
import com.draratro.drbd.epubreader2.sview2.area.ISv2Area;

import java.util.Locale;

import app.gl.TextureSource;

/**
 * 見開きページ（右ページ、左ページ）
 */
public class SpreadLeftRight extends SpreadPage implements ISpreadLeftRight {

    /**
     * 左ページの行列オフセット
     */
    private static final int kLeftMatrix = 0;
    /**
     * 右ページの行列オフセット
     */
    private static final int kRightMatrix = 16;
    /**
     * 最後に描画した左ページのVBO
     */
    private IPageVBO        lastLeftVBO;
    /**
     * 最後に描画した右ページのVBO
     */
    private IPageVBO        lastRightVBO;
    /**
     * 左ページのデータ
     */
    private ISv2PageData    mLeftPageData   = null;
    /**
     * 左ページの位置
     */
    private RectF           mLeftRect       = new RectF();
    /**
     * 右ページのデータ
     */
    private ISv2PageData    mRightPageData  = null;
    /**
     * 右ページの位置
     */
    private RectF           mRightRect      = null;
    /**
     * プロキシページデータ
     */
    private ISv2PageData    mProxyPageData  = null;
    /**
     * 行列データ
     */
    private final float[]   mLocalMatrix;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param leftPageData    左ページデータ
     * @param rightPageData   右ページデータ
     * @param prev    前ページ
     */
    private SpreadLeftRight(Context context, ISv2PageData leftPageData, ISv2PageData rightPageData, SpreadPage prev) {
        super(context, prev);

        mLeftPageData   = leftPageData;
        // Each non-null page is told which spread holds it, so the page can refer back to this
        // spread.
        if (mLeftPageData != null) {
            mLeftPageData.setSpreadPage(this);
        }
        // mLeftRect is created at its declaration and mRightRect here, so both rectangles exist
        // and read as zero-sized before the first update; getWidth and getHeight therefore never
        // see null.
        mRightRect      = new RectF();
        mRightPageData  = rightPageData;
        if (mRightPageData != null) {
            mRightPageData.setSpreadPage(this);
        }
        // プロキシページを取得
        if (mLeftPageData != null && mRightPageData != null) {
            // With both pages present, a page direction of 0 makes the left page the proxy and any
            // other value makes the right page the proxy. With one page, that page is the proxy.
            // With neither, the proxy stays null.
            if (mLeftPageData.getPageDirection() == 0) {
                mProxyPageData = mLeftPageData;
            }
            else {
                mProxyPageData = mRightPageData;
            }
        }
        else {
            if (mLeftPageData == null) {
                mProxyPageData = mRightPageData;
            }
            else {
                mProxyPageData = mLeftPageData;
            }
        }
        // マトリクスを初期化
        mLocalMatrix = new float[32];
        // Both 16-float slots start as identity, so each holds a valid matrix before draw first
        // writes it.
        int offset   = kLeftMatrix;
        Matrix.setIdentityM(mLocalMatrix, offset);
        offset = kRightMatrix;
        Matrix.setIdentityM(mLocalMatrix, offset);
    }

    /**
     * Fits the bitmap into half the screen width and the full screen height, keeping its aspect
     * ratio by taking the smaller scale, then converts the pixel size to viewport units. Example:
     * screen 1080x960, bitmap 600x800 gives rateWidth 540/600=0.9 and rateHeight 960/800=1.2, so
     * rate 0.9 and 540x720 px; with a 2x2 viewport that becomes 1.0x1.5, giving the rect (-0.5,
     * 0.75, 0.5, -0.75). A null bitmap leaves the rect unchanged.
     */
    private void calcPageRect(ISv2SpreadRenderer renderer, RectF rect, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        // ビットマップの大きさ
        float pageWidth     = (float)bitmap.getWidth();
        float pageHeight    = (float)bitmap.getHeight();
        // 画面の大きさ
        float viewWidth     = (float)renderer.getScreenWidth();
        float viewHeight    = (float)renderer.getScreenHeight();
        // 画面の大きさとビットマップの大きさの比率を計算
        // 0 < RateW,H <= 1  0.25 なら縮小
        // 1 < RateW,H       2 なら拡大
        float rateWidth         = (viewWidth / 2.0f) / pageWidth;
        float rateHeight        = viewHeight / pageHeight;
        float rate              = (rateWidth > rateHeight) ? rateHeight : rateWidth;
        float showBitmapWidth   = pageWidth * rate;
        float showBitmapHeight  = pageHeight * rate;
        // 表示サイズをビューポートの大きさに換算する
        float width     = renderer.getViewportWidth();
        float height    = renderer.getViewportHeight();
        showBitmapWidth     = (showBitmapWidth / viewWidth) * width;
        showBitmapHeight    = (showBitmapHeight / viewHeight) * height;

        // 原点を中心にページの矩形を設定
        rect.set(-showBitmapWidth / 2.0f, showBitmapHeight / 2.0f, showBitmapWidth / 2.0f, -showBitmapHeight / 2.0f);
    }

    /**
     * 空ページ
     */
    private void drawEmptyPage(ISv2SpreadRenderer renderer, IPageVBO vbo, float[] matrix, int offset) {
        // All four colour components are zero, unlike the white page's all-ones colour.
        float[] color = new float[] { 0.0f, 0.0f, 0.0f, 0.0f };
        drawGluePage(color, renderer, vbo, matrix, offset);
    }

    /**
     * 糊状態のページ
     */
    private void drawGluePage(float[] color, ISv2SpreadRenderer renderer, IPageVBO vbo, float[] matrix, int offset) {
        // Draws the VBO's triangle strip in one flat colour using the renderer's white-page
        // program. Releasing the program and unbinding the VBO afterwards leaves no state bound
        // for the next draw call.
        IDrawWhitePageProgram   program = renderer.getDrawWhitePageProgram();
        // VBO
        vbo.bind();
        // プログラムを開始
        program.useProgram();
        // 位置
        program.set_aPosition(vbo.stride(), 0);
        // 糊色
        program.set_uColor(color, 0);
        // 座標変換マトリクス
        program.set_uPVMatrix(matrix, offset);
        // 描画
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vbo.counts());
        // クリア
        program.release();
        // VBO
        vbo.unbind();
    }

    /**
     * 白ページ
     */
    private void drawWhitePage(ISv2SpreadRenderer renderer, IPageVBO vbo, float[] matrix, int offset) {
        float[] color = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };
        drawGluePage(color, renderer, vbo, matrix, offset);
    }

    /**
     * Returns a bit set: bit 1 means the left page is bookmarked and bit 2 the right page, so 0
     * means neither and 3 means both. A missing page counts as not bookmarked.
     */
    private int getBookmarkPosition() {
        // ブックマーク位置を調べる（1:左 2:右 3:両方）
        boolean left    = false;
        boolean right   = false;

        if (mLeftPageData != null) {
            left = mLeftPageData.isBookmarked();
        }

        if (mRightPageData != null) {
            right = mRightPageData.isBookmarked();
        }

        int result = 0;
        result |= (right ? 2 : 0);
        result |= (left ? 1 : 0);
        return result;
    }

    /**
     * @return 1:左のみ 2:右のみ 3:左右
     */
    private int getPageLocation() {
        // The left page is checked first, so a spread with neither page also returns 2.
        if (mLeftPageData == null) {
            return 2;
        } else {
            if (mRightPageData == null) {
                return 1;
            }
        }
        return 3;
    }

    /**
     * インスタンスを生成
     * @param context
     * @param left  左ページ
     * @param right 右ページ
     * @param prev  一つ前のスプレッド
     * @return スプレッド１ページ
     */
    public static SpreadPage newInstance(Context context, ISv2PageData left, ISv2PageData right, SpreadPage prev) {
        // The constructor is private, so spreads are created only through this factory.
        return new SpreadLeftRight(context, left, right, prev);
    }

    @Override
    public void cleanup() {
        // Each present page is cleaned up; the spread's own rectangles and matrices are left as
        // they are.
        if (mLeftPageData != null) {
            mLeftPageData.cleanup();
        }
        if (mRightPageData != null) {
            mRightPageData.cleanup();
        }
    }

    @Override
    public void draw(ISv2SpreadRenderer renderer, int pvIndex, int leftTexIndex, int rightTexIndex, boolean mark) {
        // 行列を取り出す
        float[]             matrixGL    = renderer.matrix();
        TextureSource[]     texture     = renderer.texture();
        IPageVBO[]          vbo         = renderer.vbo();

        // 左ページデータ
        if (mLeftPageData != null) {
            // Writes into the left slot the renderer matrix translated by minus half the page
            // width, which puts the page's right edge on x=0. A page 1.0 wide is moved by -0.5.
            Matrix.translateM(mLocalMatrix, kLeftMatrix, matrixGL, pvIndex, -(mLeftRect.right - mLeftRect.left) / 2.0f, 0.0f, 0.0f);
            ISv2PageData    data    = mLeftPageData;

            // ビットマップを取得
            Bitmap  bitmap  = data.getBitmap();
            // With no bitmap yet, nothing is drawn for this side and lastLeftVBO keeps whatever it
            // held before.
            if (bitmap != null) {
                // テクスチャを取得
                TextureSource   text        = texture[leftTexIndex];
                IPageVBO        pageVBO     = vbo[leftTexIndex];
                IDrawPageTextureProgram     program = renderer.getDrawPageTextureProgram();

                if (text != null && pageVBO != null && program != null) {
                    // 最後のVBOを覚える
                    lastLeftVBO    = pageVBO;
                    // 更新されていればテクスチャを書き換え、VBO再計算
                    if (mLeftPageData.isUpdated()) {
                        text.setBitmap(bitmap);
                        pageVBO.setPageRect(mLeftRect, bitmap.getWidth(), bitmap.getHeight());
                    }
                    // VBO
                    pageVBO.bind();
                    // プログラムを開始
                    program.useProgram();
                    // テクスチャを選択
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                    // テクスチャをサンプラーに結合
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, text.getTexId());
                    // サンプラーを設定
                    program.set_uTex(2);
                    // 座標変換マトリクス
                    program.set_uPVMatrix(mLocalMatrix, kLeftMatrix);
                    // テクスチャのサイズ
                    program.set_uBitmapSize(bitmap.getWidth(), bitmap.getHeight());
                    // 位置
                    program.set_aPosition(pageVBO.stride(), 0);
                    // テクスチャ座標
                    program.set_aTexCoord(pageVBO.stride(), 3);
                    // マークフラグ
                    if (renderer.checkAppFlags(1024) && mark) {
                        program.set_uMarkFlag(1);
                    }
                    else {
                        program.set_uMarkFlag(0);
                    }
                    // 描画
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, pageVBO.counts());
                    // クリア
                    program.release();
                    // VBO
                    pageVBO.unbind();

                    // タップエリアを表示
                    drawTapArea(renderer, 0, mLocalMatrix, kLeftMatrix, mLeftRect, bitmap.getWidth(), bitmap.getHeight(), data);
                }
            }
        }
        // 左ページはないが、右ページがある場合
        else if (mRightPageData != null) {
            float[] matrix = matrixGL;
            // The placeholder copies the right page's rect so both halves of the spread have the
            // same size. Its VBO is rebuilt on every draw with a zero bitmap size.
            mLeftRect.set(mRightRect);
            Matrix.translateM(mLocalMatrix, kLeftMatrix, matrix, pvIndex, -(mLeftRect.right - mLeftRect.left) / 2.0f, 0.0f, 0.0f);
            IPageVBO    pageVBO = vbo[leftTexIndex];
            pageVBO.setPageRect(mLeftRect, 0, 0);
            lastLeftVBO        = pageVBO;
            // With direction 0 and a previous spread, or direction 1 and a following spread, the
            // empty side is drawn white; otherwise it gets the all-zero colour. The right-side
            // placeholder below uses the same test with the directions swapped.
            if ( (mRightPageData.getPageDirection() == 0 && prev() != null) ||
                 (mRightPageData.getPageDirection() == 1 && next() != null) ) {
                // 白ページ表示
                drawWhitePage(renderer, pageVBO, mLocalMatrix, kLeftMatrix);
            }
            else {
                // 空ページ
                drawEmptyPage(renderer, pageVBO, mLocalMatrix, kLeftMatrix);
            }
        }


        // 右ページデータ
        if (mRightPageData != null) {
            // Positive half width, so the right page's left edge sits on x=0, mirroring the left
            // page.
            Matrix.translateM(mLocalMatrix, kRightMatrix, matrixGL, pvIndex, (mRightRect.right - mRightRect.left) / 2.0f, 0.0f, 0.0f);

            ISv2PageData    data    = mRightPageData;

            // ビットマップを取得
            Bitmap  bitmap  = data.getBitmap();
            if (bitmap != null) {
                // テクスチャを取得
                TextureSource   text        = texture[rightTexIndex];
                IPageVBO        pageVBO     = vbo[rightTexIndex];
                IDrawPageTextureProgram     program = renderer.getDrawPageTextureProgram();

                if (text != null && pageVBO != null && program != null) {
                    // 最後のVBOを覚える
                    lastRightVBO    = pageVBO;
                    // 更新されていればテクスチャを書き換え、VBO再計算
                    if (mRightPageData.isUpdated()) {
                        text.setBitmap(bitmap);
                        pageVBO.setPageRect(mRightRect, bitmap.getWidth(), bitmap.getHeight());
                    }
                    // VBO
                    pageVBO.bind();
                    // プログラムを開始
                    program.useProgram();
                    // テクスチャを選択
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                    // テクスチャをサンプラーに結合
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, text.getTexId());
                    // サンプラーを設定
                    program.set_uTex(2);
                    // 座標変換マトリクス
                    program.set_uPVMatrix(mLocalMatrix, kRightMatrix);
                    // テクスチャのサイズ
                    program.set_uBitmapSize(bitmap.getWidth(), bitmap.getHeight());
                    // 位置
                    program.set_aPosition(pageVBO.stride(), 0);
                    // テクスチャ座標
                    program.set_aTexCoord(pageVBO.stride(), 3);
                    // マークフラグ
                    if (renderer.checkAppFlags(1024) && mark) {
                        program.set_uMarkFlag(1);
                    }
                    else {
                        program.set_uMarkFlag(0);
                    }
                    // 描画
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, pageVBO.counts());
                    // クリア
                    program.release();
                    // VBO
                    pageVBO.unbind();

                    // タップエリアを表示
                    drawTapArea(renderer, 1, mLocalMatrix, kRightMatrix, mRightRect, bitmap.getWidth(), bitmap.getHeight(), data);
                }
            }
        }
        // 右ページはないが、左ページがある場合
        else if (mLeftPageData != null) {
            float[] matrix = matrixGL;
            // Mirror of the missing-left case: the left page's rect sizes the placeholder on the
            // right.
            mRightRect.set(mLeftRect);
            Matrix.translateM(mLocalMatrix, kRightMatrix, matrix, pvIndex, (mRightRect.right - mRightRect.left) / 2.0f, 0.0f, 0.0f);
            IPageVBO    pageVBO = vbo[rightTexIndex];
            pageVBO.setPageRect(mRightRect, 0, 0);
            lastRightVBO       = pageVBO;
            if ( (mLeftPageData.getPageDirection() == 1 && prev() != null) ||
                 (mLeftPageData.getPageDirection() == 0 && next() != null) ) {
                // 白ページ表示
                drawWhitePage(renderer, pageVBO, mLocalMatrix, kRightMatrix);
            }
            else {
                // 空ページ
                drawEmptyPage(renderer, pageVBO, mLocalMatrix, kRightMatrix);
            }
        }
    }

    @Override
    public float getHeight() {
        // Each height is top minus bottom, which is positive given how calcPageRect orders them;
        // the taller of the two pages is returned.
        float left  = mLeftRect.top - mLeftRect.bottom;
        float right = mRightRect.top - mRightRect.bottom;

        if (right > left) {
            left = right;
        }
        return left;
    }

    @Override
    public ISv2PageData getLeftPageData() {
        return mLeftPageData;
    }

    @Override
    public RectF getLeftRect() {
        return mLeftRect;
    }

    @Override
    public ISv2PageData getProxyPageData() {
        return mProxyPageData;
    }

    @Override
    public ISv2PageData getRightPageData() {
        return mRightPageData;
    }

    @Override
    public RectF getRightRect() {
        return mRightRect;
    }

    @Override
    public ISpreadPageInfo getSpreadPageInfo() {
        // direction is taken from the left page if present, otherwise from the right page, and is
        // 0 when neither exists. With direction 0 the left page is the lower-numbered one;
        // otherwise the right page is. A missing page gives page number -1 and a null CFI step.
        SimpleSpreadPageInfo info = new SimpleSpreadPageInfo();
        info.bookmarkPosition   = getBookmarkPosition();
        info.pageLocation       = getPageLocation();
        info.viewType           = 1;

        if (mLeftPageData != null) {
            if (mLeftPageData.getPageDirection() == 0) {
                info.direction = 0;
            }
            else {
                info.direction = 1;
            }
        }
        else if (mRightPageData != null) {
            if (mRightPageData.getPageDirection() == 0) {
                info.direction = 0;
            }
            else {
                info.direction = 1;
            }
        }
        else {
            info.direction = 0;
        }

        // A spread with no previous spread is first and one with no next spread is last, so a lone
        // spread is both.
        info.isFistPage = (prev() == null);
        info.isLastPage = (next() == null);
        ISv2PageData lower  = null;
        ISv2PageData higher = null;
        if (info.direction == 0) {
            lower   = mLeftPageData;
            higher  = mRightPageData;
        }
        else {
            lower   = mRightPageData;
            higher  = mLeftPageData;
        }
        if (lower != null) {
            info.lowerPageNumber    = lower.getPageNumber();
            info.lowerCfiStep       = lower.getCfiStep();
        }
        else {
            info.lowerPageNumber    = -1;
            info.lowerCfiStep       = null;
        }

        if (higher != null) {
            info.higherPageNumber   = higher.getPageNumber();
            info.higherCfiStep      = higher.getCfiStep();
        }
        else {
            info.higherPageNumber   = -1;
            info.higherCfiStep      = null;
        }
        info.hasAudioControl = false;
        return info;
    }

    @Override
    public float getWidth() {
        // The sum of both rect widths. After draw has run, a missing page's rect equals the other
        // page's, so a single-page spread still reports two page widths.
        float width = mLeftRect.right - mLeftRect.left;

        width += mRightRect.right - mRightRect.left;
        return width;
    }

    @Override
    public boolean hasPageData(ISv2PageData data) {
        // Compares by reference, not by equals.
        return mLeftPageData == data || mRightPageData == data;
    }

    @Override
    public boolean isValid() {
        // Starts true, so a spread with no pages counts as valid; any present page that is not
        // valid makes the result false.
        boolean valid   = true;

        if (mLeftPageData != null) {
            valid &= mLeftPageData.isValid();
        }
        if (mRightPageData != null) {
            valid &= mRightPageData.isValid();
        }
        return valid;
    }

    @Override
    public boolean onTap(ISv2SpreadRenderer renderer, float x, float y, ISv2Area.ITapCallback callback) {
        // The left page is tested first and the right page only if the left tap returns false.
        // Both tests use the matrices and VBOs from the most recent draw, so taps before any draw
        // see identity matrices and null VBOs.
        return tap(renderer, 0, mLocalMatrix, kLeftMatrix, mLeftPageData, lastLeftVBO, x, y, callback) ||
                tap(renderer, 1, mLocalMatrix, kRightMatrix, mRightPageData, lastRightVBO, x, y, callback);
    }

    @Override
    public void resetAnimation() {
        if (mLeftPageData != null) {
            mLeftPageData.resetAnimation();
        }
        if (mRightPageData != null) {
            mRightPageData.resetAnimation();
        }
    }

    @Override
    public void resetLastTick() {
        if (mLeftPageData != null) {
            mLeftPageData.resetLastTick();
        }
        if (mRightPageData != null) {
            mRightPageData.resetLastTick();
        }
    }

    @Override
    public String toString() {
        String left     = (mLeftPageData != null) ? mLeftPageData.toString() : "null";
        String right    = (mRightPageData != null) ? mRightPageData.toString() : "null";

        return String.format(Locale.US, "Page left:%s right:%s", left, right);
    }

    @Override
    public boolean update(ISv2SpreadRenderer renderer) {
        // The non-short-circuit |= calls update on both pages even when the left one already
        // reports new data.
        boolean newData = false;

        if (mLeftPageData != null) {
            newData |= mLeftPageData.update(renderer);
            // サイズを取得
            // bitmapは大きさを求めるのに利用
            Bitmap  bitmap  =  mLeftPageData.getBitmap();
            // The rect is sized after update so it uses the freshly loaded bitmap; if the bitmap
            // is still null, the rect keeps its previous size.
            calcPageRect(renderer, mLeftRect, bitmap);
        }
        if (mRightPageData != null) {
            newData |= mRightPageData.update(renderer);
            Bitmap  bitmap  = mRightPageData.getBitmap();
            calcPageRect(renderer, mRightRect, bitmap);
        }
        return newData;
    }

    @Override
    public boolean updateFrame(long deltaTick) {
        // As in update, |= lets both pages advance their frame even if the first already returns
        // true.
        boolean newFrame    = false;
        if (mLeftPageData != null) {
            newFrame |= mLeftPageData.updateFrame(deltaTick);
        }
        if (mRightPageData != null) {
            newFrame |= mRightPageData.updateFrame(deltaTick);
        }
        return newFrame;
    }

    @Override
    public void updateTapArea() {
        // Each present page refreshes its own tap areas; a missing side is skipped.
        if (mLeftPageData != null) {
            mLeftPageData.updateTapArea();
        }
        if (mRightPageData != null) {
            mRightPageData.updateTapArea();
        }
    }

}
