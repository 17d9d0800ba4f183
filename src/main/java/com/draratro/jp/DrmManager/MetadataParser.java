/*
 * Wraps a native metadata object for a .mnh or .epub book and turns selected metadata properties
 * into layout flags. The constructor creates the native object, reads reading direction, fixed
 * layout, orientation, spread and scrolled flow once, and caches them in fields. Because of this,
 * isFixed, isRtL, getRenditionSpread and the similar getters never call native code. Every other
 * query (properties, element lists, cover images, page count) reaches the native side through
 * getElementByProperty or getElementByIndex, which return null once the handle is 0. close() or
 * finalization releases the handle, but the cached layout values stay readable afterwards.
 */
package com.draratro.jp.DrmManager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * EPubのメタデータへのアクセッサクラス。
 * Java側にネイティブMetadataParserのインスタンスを保持する構成となっています。
 * Javaメソッドが呼ばれる毎、JNIを呼び出してネイティブ側から要求のあったデータを取得します。
 * ネイティブコードで確保したインスタンスはJava側からの参照がなくなると解放されるため、
 * close()をコールすることでインスタンスの解放が可能です。
 */
public class MetadataParser {

    /**
     * Address of the native metadata object. It is 0 when the path was rejected, when creation
     * failed, or after release, and every native call other than creation checks it first.
     */
    private long mNativeInstance = 0;

    /**
     * Set by rendition:layout "pre-paginated", by EPUB2 layout:fixed-layout "true", or by
     * rendition:flow "scrolled-continuous". The later checks only ever set it to true, so any one
     * of them makes the book fixed.
     */
    private boolean mIsFixed = false;

    /**
     * True only when the first epub:page-progress-direction element is the string "rtl". isRtL
     * still reports false for scrolled content.
     */
    private boolean mIsRtL = false;

    /**
     * Set together with mIsFixed when rendition:flow is "scrolled-continuous". It backs both
     * isWebtoonEnabled and isScrolled.
     */
    private boolean mIsWebtoonEnabled = false;

    /**
     * Stays "auto" unless the book gives an orientation.
     */
    private String mRenditionOrientation = "auto";

    /**
     * Holds a value in EPUB3 spread terms. EPUB2 page-spread values are mapped into these terms,
     * and scrolled flow forces "none".
     */
    private String mRenditionSpread = "auto";

    static {
        // The native methods of this class resolve against this library, so it is loaded when the
        // class is initialized.
        System.loadLibrary("DrmManager");
    }

    /**
     * mnh/epubファイルのメタデータを読み込み、レイアウト情報を初期化します。
     * @param in_path mnhファイルパス.
     */
    public MetadataParser(String in_path){
        // Called with the path before the extension check, so it runs even for paths this
        // constructor then rejects.
        DrmManager.preOpenFile(in_path);
        // The extension is whatever follows the last dot, and the comparison is case-sensitive:
        // "book.epub" gives "epub" and is accepted, while "book.EPUB" or a path with no dot leaves
        // the handle 0 and isInitialized false.
        int is_sep = in_path.lastIndexOf(".");
        if (is_sep != -1) {
            String ext = in_path.substring(is_sep + 1);
            if (ext.equals("mnh") || ext.equals("epub")) {
                // A 0 result makes the constructor stop here, and every layout field keeps its
                // default.
                mNativeInstance = nativeCreateMetadata(in_path);
                if (mNativeInstance == 0) {
                    return;
                } else {
                    // Only the first element of each property result is read, here and in each
                    // check below.
                    MetadataElement[] elementList = this.getElementByProperty("epub:page-progress-direction");
                    if (elementList != null) {
                        MetadataElement element = elementList[0];
                        if ((element.mKind == MetadataElement.ElementKind.STRING) && (element.mText.equals("rtl"))) {
                            mIsRtL = true;
                        }
                    }

                    // EPub3
                    MetadataElement[] layout = getElementByProperty("rendition:layout");
                    if (layout != null) {
                        MetadataElement element = layout[0];
                        if ((element.mKind == MetadataElement.ElementKind.STRING) &&
                                (element.mText.equals("pre-paginated"))) {
                            mIsFixed = true;
                        }
                    }
                    // Orientation is copied as given, with no check against a list of allowed
                    // values.
                    MetadataElement[] orientation = getElementByProperty("rendition:orientation");
                    if (orientation != null) {
                        MetadataElement element = orientation[0];
                        if (element.mKind == MetadataElement.ElementKind.STRING) {
                            mRenditionOrientation = element.mText;
                        }
                    }
                    // Spread is copied as given when the element is a string, for example "none",
                    // "both" or "auto".
                    MetadataElement[] spread = getElementByProperty("rendition:spread");
                    if (spread != null) {
                        MetadataElement element = spread[0];
                        if (element.mKind == MetadataElement.ElementKind.STRING) {
                            mRenditionSpread = element.mText;
                        }
                    }

                    // EPub2
                    MetadataElement[] fixedlayout = getElementByProperty("layout:fixed-layout");
                    // This EPUB2 block runs after the EPUB3 one. When layout:fixed-layout is
                    // "true", any EPUB2 orientation or page-spread found here overwrites the EPUB3
                    // values.
                    if (fixedlayout != null) {
                        MetadataElement element = fixedlayout[0];
                        if ((element.mKind == MetadataElement.ElementKind.STRING) &&
                                (element.mText.equals("true"))) {
                            mIsFixed = true;
                            // Reuses the orientation variable. If layout:orientation is absent,
                            // the value from rendition:orientation is kept.
                            orientation = getElementByProperty("layout:orientation");
                            if (orientation != null) {
                                mRenditionOrientation = orientation[0].mText;
                            }
                            // Maps EPUB2 spread to EPUB3 terms: "full" becomes "none", "double"
                            // becomes "both", and anything else becomes "auto".
                            spread = getElementByProperty("layout:page-spread");
                            if (spread != null) {
                                if (spread[0].mText.equals("full")) {
                                    mRenditionSpread = "none";
                                } else if (spread[0].mText.equals("double")) {
                                    mRenditionSpread = "both";
                                } else {
                                    mRenditionSpread = "auto";
                                }
                            }
                        }
                    }

                    // Checked last, so a scrolled-continuous flow overrides any spread chosen
                    // above with "none". It also marks the book fixed and scrolled, whatever
                    // rendition:layout says.
                    MetadataElement[] flow = getElementByProperty("rendition:flow");
                    if (flow != null) {
                        MetadataElement element = flow[0];
                        if (element.mKind == MetadataElement.ElementKind.STRING &&
                                element.mText.equals("scrolled-continuous")) {
                            mIsFixed = true;
                            mIsWebtoonEnabled = true;
                            mRenditionSpread = "none";
                        }
                    }
                }
            }
        }
    }

    /**
     * Shared by close() and finalize(). Zeroing the field after the native destroy makes a repeat
     * call do nothing, so an explicit close followed by finalization releases the object once.
     */
    private void destruction() {
        if (mNativeInstance != 0) {
            nativeDestroyMetadata(mNativeInstance);
            mNativeInstance = 0;
        }
    }

    /**
     * @param nIndex インデックス番号(0～).
     * @return 指定されたインデックスに関連付けられた要素を返します。
     */
    private MetadataElement getElementByIndex(int nIndex) {
        if (mNativeInstance == 0) {
            return null;
        }
        // Valid indexes run from 0 to getElementCount()-1, and getElementsAll, the only caller
        // here, stays in that range.
        return nativeGetElement(mNativeInstance, nIndex);
    }

    /**
     * インスタンスの初期化に成功したか否かを返します。
     * @return インスタンスの初期化に問題があれば'false'が返却されます。
     */
    public boolean isInitialized() {
        return mNativeInstance != 0;
    }

    /**
     * ネイティブ側で確保されたインスタンスの解放を行います。\n
     * 明示的に呼び出すことがない限り、当インスタンスがGC対象になるまで、コンストラクタで確保された
     * ネイティブ側のインスタンスは保持されるので、不要なインスタンスでは積極的にコールしてください。
     */
    public void close() {
        // After this, layout getters still answer from cached fields, while property and element
        // queries return null or 0.
        destruction();
    }

    /** @brief 終了処理. GC時にネイティブ側のインスタンスを解放します。
     */
    @Override
    public void finalize() throws Throwable {
        // The native object is released in the finally block, so it is freed even if the
        // superclass finalizer throws.
        try {
            super.finalize();
        } finally {
            destruction();
        }
    }

    /** @brief プロパティ(*1)を指定して条件マッチする要素を返します。
     *
     * （*1）
     * EPubデータに定義される、title/creatorなど本データにあらかじめ設定されている属性値を
     * propertyValueに指定することで属性をセットした要素を取得します。
     * 例:
     * dc:title - ブックのタイトルを示します。
     * dc:creator - ブックの作成者を表す文字情報です。
     * epub:page-progress-direction - ブックのページ順のオーダー指定です。[ltr/rtl]で指定します。
     * rendition:layout - ブックのレイアウト指定です。固定レイアウトの場合には "pre-paginated"が値となります。
     * rendition:orientation - ブックの表示向きの設定です。
     * rendition:spread - ブックのページ見開き表示条件です。
     *
     * (EPubデータに定義される属性名を直接指定することも可能です。
     * 例えばOPFファイル(metadata要素)に
     * <meta property="foobar">あいうえお</meta>
     * が記載されていた場合、
     * getElementByProperty("foobar")とすることで本要素を取得することも可能です。)
     *
     * @param t_strPropertyValue プロパティ指定文字列.
     * @return 合致した要素を配列で返します。無効な状態では'null'が返却されます。
     */
    public MetadataElement[] getElementByProperty(String t_strPropertyValue) {
        if (mNativeInstance == 0) {
            return null;
        }
        // Returns the native result unchanged. Every caller in this class treats null as the
        // property being absent.
        return nativeGetPropertyValue(mNativeInstance, t_strPropertyValue);
    }

    /** @brief 全要素の総数を取得します。
     *
     * @return 全要素の総数を返します。無効な状態では0が返却されます。
     */
    public int getElementCount() {
        if (mNativeInstance == 0) {
            return 0;
        }
        return nativeGetElementCount(mNativeInstance);
    }

    /**
     * メタデータ要素を配列で返します。
     *
     * @return メタデータ要素の配列を返却します。
     *         無効な状態では'null'が返却されます。
     */
    public MetadataElement[] getElementsAll() {
        if (mNativeInstance == 0) { // C++の初期化に失敗している場合は処理を行わない
            return null;
        }
        // The count is fetched once, then each index costs a separate native call.
        int len = getElementCount();
        if (len == 0) { // 要素が無い場合は処理を行わない
            return null;
        }
        MetadataElement[] ret = new MetadataElement[len];
        for (int i = 0; i < len; i ++) {
            // Each slot holds whatever the native side returns for that index.
            ret[i] = getElementByIndex(i);
        }
        return ret;
    }

    /**
     * @return 表示向きの指定を返します。
     */
    public String getRenditionOrientation() {
        return mRenditionOrientation;
    }

    /**
     * @return 見開き表示条件の指定を返します。
     */
    public String getRenditionSpread() {
        return mRenditionSpread;
    }

    /**
     * metadataに登録された画像データ(epub:cover-image)のbitmapを取得します。
     *
     * @return 登録イメージデータを返します。
     *         イメージが登録されていない場合は'null'が返却されます。
     */
    public Bitmap getCoverImage() {
        // Decoded at full size. The first element must be BINARY, so a STRING element yields null,
        // and BitmapFactory itself returns null for bytes it cannot decode.
        final String PROPERTY_KEY = "epub:cover-image";
        MetadataElement[] elementList = this.getElementByProperty(PROPERTY_KEY);
        if (elementList != null) {
            MetadataElement element = elementList[0];
            if (element.mKind == MetadataElement.ElementKind.BINARY) {
                byte[] image = element.mBinary;
                return BitmapFactory.decodeByteArray(image, 0, image.length);
            }
        }
        return null;
    }

    /**
     * metadataに登録された画像データ(epub:cover-image)のbitmapを取得します。
     *
     * @param height
     * @param width
     * @return 登録イメージデータを返します。
     *         イメージがNULL(登録されていない場合)時は'null'が返却されます。
     */
    public Bitmap getCoverImage(int height, int width) {
        final String PROPERTY_KEY = "epub:cover-image";
        MetadataElement[] elementList = this.getElementByProperty(PROPERTY_KEY);
        if (elementList != null) {
            MetadataElement element = elementList[0];
            if (element.mKind == MetadataElement.ElementKind.BINARY) {
                byte[] image = element.mBinary;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode pass only fills outWidth and outHeight without allocating
                // pixels, so the sample size can be chosen from the real dimensions.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(image, 0, image.length, options);
                int max_w = options.outWidth;
                int max_h = options.outHeight;
                int scale = 1;
                // Scale is the image's shorter side divided by the matching target side. Example:
                // a 1200x1800 image with width 300 and height 400 is not wider than tall, so scale
                // = round(1200/300) = 4, about 300x450. An image within both bounds keeps scale 1.
                if (max_w > width || max_h > height) {
                    if (max_w > max_h) {
                        scale = Math.round((float) max_h / height);
                    } else {
                        scale = Math.round((float) max_w / width);
                    }
                }
                // BitmapFactory rounds sample sizes down to a power of two, so a computed 3
                // decodes like 2, and the result can be larger than the requested size.
                options.inSampleSize = scale;
                // The second pass decodes the pixels using that sample size.
                options.inJustDecodeBounds = false;
                Bitmap bmp = BitmapFactory.decodeByteArray(image, 0, image.length, options);
                return bmp;
            }
        }
        return null;
    }

    /**
     * スクロールコンテンツモード時用のカバーイメージを取得します。
     *
     * 対象機器のウィンドウ幅を基準に、カバーイメージ(epub:cover-image)のbitmapを取得します。
     *
     * @param windowHeight ウィンドウ高さ
     * @param windowWidth ウィンドウ幅
     * @return カバーイメージデータを返します。
     *         カバーイメージがnullの時は'null'が返却されます。
     */
    public Bitmap getCoverImageForScrolledContent(int windowHeight, int windowWidth){
        Bitmap bmp = null;
        final String PROPERTY_KEY = "epub:cover-image";
        MetadataElement[] element_list = this.getElementByProperty(PROPERTY_KEY);
        if (element_list != null){
            MetadataElement element = element_list[0];
            if (element.mKind == MetadataElement.ElementKind.BINARY) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(element.mBinary, 0, element.mBinary.length, options);
                //ウィンドウ幅基準の縮小率
                final int SampleSize = Math.round((float)options.outWidth / (float)windowWidth);
                // Example: a 1080-wide cover for a 540-wide window gives round(1080/540) = 2, so
                // it decodes at about 540 wide.
                options.inSampleSize = SampleSize;
                options.inJustDecodeBounds = false;

                bmp = BitmapFactory.decodeByteArray(element.mBinary, 0, element.mBinary.length, options);
                if (bmp == null) {
                    return null;
                }
                int cropWidth = bmp.getWidth();
                // Crop height keeps the window's aspect ratio at the decoded width. Example:
                // windowHeight 1920, windowWidth 1080 and a 540-wide bitmap give 1920/1080*540 =
                // 960, clamped to the bitmap height if that is smaller.
                int cropHeight = (int)((float)windowHeight/(float)windowWidth * (float)bmp.getWidth());
                if (cropHeight > bmp.getHeight())
                    cropHeight = bmp.getHeight();
                // Crops from the top-left, so the top part of the cover is kept.
                Bitmap cropedBmp = Bitmap.createBitmap(bmp, 0, 0, cropWidth, cropHeight, null, true);
                // createBitmap can return the source itself when the crop covers the whole bitmap,
                // so the source is recycled only when a new bitmap was made.
                if (bmp != cropedBmp)
                    bmp.recycle();
                bmp = cropedBmp;
            }
        }

        return bmp;
    }

    /**
     * Webtoon用カバーイメージを取得します。
     *
     * @deprecated
     * 内部実装はgetCoverImageForScrolledContentと同等となります。
     *
     * @param windowHeight ウィンドウ高さ
     * @param windowWidth ウィンドウ幅
     * @return カバーイメージデータを返します。
     *         カバーイメージがnullの時は'null'が返却されます。
     */
    @Deprecated
    public Bitmap getCoverImageForWebtoon(int windowHeight, int windowWidth) {
        return getCoverImageForScrolledContent(windowHeight, windowWidth);
    }

    /**
     * @return 固定レイアウトの場合にtrueが返却されます。
     */
    public boolean isFixed() {
        return mIsFixed;
    }

    /**
     * @return ページ送りが左から右の場合にtrueが返却されます。
     */
    public boolean isLtR() {
        // Unlike isRtL, this ignores the scrolled flag, so a scrolled rtl book reports false from
        // both isLtR and isRtL.
        return !mIsRtL;
    }

    /**
     * @return リフローの場合にtrueが返却されます。
     */
    public boolean isReflow() {
        // Scrolled-continuous books are marked fixed, so they do not count as reflow.
        return !mIsFixed;
    }

    /**
     * @return ページ送りが右から左で、スクロールコンテンツでない場合にtrueが返却されます。
     */
    public boolean isRtL() {
        if (isWebtoonEnabled()){
            return false;
        }
        else {
            return mIsRtL;
        }
    }

    /**
     * @return Webtoon(スクロールコンテンツ)がコンテンツ内で定義されていれば'true'が返却されます。
     */
    @Deprecated
    public boolean isWebtoonEnabled() {
        return mIsWebtoonEnabled;
    }

    /**
     * スクロールコンテンツの場合にtrueが返却されます。
     */
    public boolean isScrolled() {
        // Reads the same flag as the deprecated isWebtoonEnabled.
        return mIsWebtoonEnabled;
    }

    /**
     * @return mnhに登録されている著者名を返します。未設定の場合にはnullが返却されます。
     */
    public String getAuthor() {
        // Only the first dc:creator entry is returned, and any further creators are ignored.
        final String PROPERTY_KEY = "dc:creator";
        MetadataElement[] elementList = this.getElementByProperty(PROPERTY_KEY);
        if (elementList != null) {
            MetadataElement element = elementList[0];
            if (element.mKind == MetadataElement.ElementKind.STRING) {
                return element.mText;
            }
        }
        return null;
    }

    /**
     * @return mnhに登録されているタイトルを返します。未設定の場合にはnullが返却されます。
     */
    public String getTitle() {
        // Only the first dc:title entry is returned, and only when it is a string element.
        final String PROPERTY_KEY = "dc:title";
        MetadataElement[] elementList = this.getElementByProperty(PROPERTY_KEY);
        if (elementList != null) {
            MetadataElement element = elementList[0];
            if (element.mKind == MetadataElement.ElementKind.STRING) {
                return element.mText;
            }
        }
        return null;
    }

    /**
     * spine要素に含まれるitemrefのうち、linear="no"でないものの数を返します。
     * （次の記述があった場合、この数値は3を返します。）
     *
     * <spine xmlns="http://www.idpf.org/2007/opf" toc="ncx" page-progress-direction="ltr">
     *   <itemref idref="cover" linear="no"/>
     *   <itemref idref="cover2" linear="yes"/>
     *   <itemref idref="ex1" linear="yes"/>
     *   <itemref idref="p1" linear="yes"/>
     * </spine>
     *
     * @return 総ページ数を返します。リフロー本の場合や取得に失敗した場合には-1となります。
     */
    public int getTotalPageCounts() {
        // Reflow books have no fixed page count, so -1 is returned before any native lookup.
        // Scrolled books count as fixed and go on.
        if (isReflow() == true){
            return -1;
        }
        // The native side gives the spine as XML text under this key, and only the first element's
        // text is parsed.
        final String PROPERTY_KEY = "epub:spineXml";
        MetadataElement[] elementList = this.getElementByProperty(PROPERTY_KEY);
        if (elementList == null || 0 == elementList.length) {
            return -1;
        }
        try {
            // The declaration has no encoding attribute, so the parser reads the bytes as UTF-8,
            // which matches the encoding used on the next lines.
            String dom_string = "<?xml version=\"1.0\"?> " + elementList[0].mText;
            String dom_input_encoding = "UTF-8";
            InputStream in_doc = new ByteArrayInputStream((dom_string).getBytes(dom_input_encoding));
            DocumentBuilderFactory document_builder_factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder document_builder = document_builder_factory.newDocumentBuilder();
            // 外部エンティティは読み込まない
            document_builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document document = document_builder.parse(in_doc);
            Element rootElement = document.getDocumentElement();
            // Only direct children of the root are counted. getTagName compares the qualified
            // name, so a prefixed tag such as opf:itemref does not match.
            NodeList list = rootElement.getChildNodes();
            int counts = 0;
            for (int j = 0; j < list.getLength(); j++) {
                Node tmp_node = list.item(j);
                if (tmp_node instanceof Element) {
                    Element elem = (Element)tmp_node;
                    if (elem.getTagName().equals("itemref") == true) {
                        String linear = elem.getAttribute("linear");
                        // Any linear value other than exactly "no" counts, including "yes" and a
                        // missing attribute, for which getAttribute returns an empty string.
                        if(linear == null || linear.length() == 0 || ! linear.equals("no")){
                            counts++;
                        }
                    }
                }
            }
            return counts;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns 0 on failure, which the constructor checks before any property lookup.
     */
    public native static long nativeCreateMetadata(String in_pszMnhPath);
    public native static int nativeDestroyMetadata(long in_iPtr); // 使用終了したインスタンスを廃棄します。
    public native static MetadataElement nativeGetElement(long in_iPtr, int in_iIndex);
    public native static MetadataElement[] nativeGetPropertyValue(long in_iPtr, String PropertyValue);
    public native static int nativeGetElementCount(long in_iPtr);
}
