package com.draratro.drbd.epubreader2.sview2.renderer;

import android.graphics.RectF;

import com.draratro.drbd.epubreader2.sview2.area.ISv2Area;

import java.nio.FloatBuffer;

import app.gl.VertexData;

/**
 * 頂点バッファクラス.
 * <p>
 * 任意の矩形を描画するための頂点バッファクラスです。
 * <p>
 */
public interface IAreaVBO extends VertexData {
    /**
     * 頂点位置、テクスチャ座標を算出し、VBOにセットします.
     *
     * @param pageArea ページ領域
     * @param area 指定領域
     * @param edge 画像端許容サイズ
     * @param cut 画像切り抜きサイズ
     */
    void setArea(RectF pageArea, ISv2Area area, float edge, float cut);

    @Override
    public /* interface */ void setData(FloatBuffer data, int counts, int stride);

    @Override
    public /* interface */ void bind();

    @Override
    public /* interface */ void unbind();

    @Override
    public /* interface */ int counts();

    @Override
    public /* interface */ int stride();

    /**
     * startIndex is declared but DrawUtils draws from index 0.
     */
    public /* interface */ int startIndex();
}
