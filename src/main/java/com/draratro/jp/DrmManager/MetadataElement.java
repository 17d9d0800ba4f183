package com.draratro.jp.DrmManager;

/**
 * Plain holder for one metadata entry. Which of mText or mBinary carries the value is decided by
 * mKind, and each constructor fixes the kind.
 */
public class MetadataElement {
	public enum ElementKind {
		/** @brief 不明な要素を示す。 */
		UNKNOWN,
		/** @brief 文字列型要素を示す。 */
		STRING,
		/** @brief バイナリ型要素を示す。  */
		BINARY
	};

	/** @brief 書籍に定義される要素の種別。 */
	public ElementKind mKind;

	/** @brief 書籍に定義される要素の名称。\n
		未設定の場合が存在する。\n
		その場合、mNameにはnullが入る。
	 */
	public String mName;

	/** @brief 文字列型の要素の値。\n
		mKindがSTRING時のみ有効となる。
	 */
	public String mText;

	/** @brief バイナリ型の要素のデータ。\n
		mKindがBINARY時のみ有効となる。
	 */
	public byte[] mBinary;

	/** @brief 要素に付属する属性データ。 */
	public MetadataElement[] mAttributes;


	/** @brief コンストラクタ。
	 *
	 *	インスタンスを生成する際に使用します。
	 */
	public MetadataElement() {
		// The no-argument form leaves every field empty and the kind UNKNOWN, so readers checking
		// mKind skip it.
		mKind = ElementKind.UNKNOWN;
		mName = null;
		mText = null;
		mBinary = null;
		mAttributes = null;
	}

	/** コンストラクタ。
	 *
	 *  インスタンスを生成する際に使用します。
	 *
	 *  @param name 書籍に定義される要素の名称。未設定の場合が存在する。
	 *  その場合、name:nullとなる。
	 *  @param text 要素の値。
	 *  @param attributes 要素の属性データ。
	 */
	public MetadataElement(String name, String text, MetadataElement[] attributes) {
		mKind = ElementKind.STRING;
		mName = name;
		mText = text;
		mBinary = null;
		// The attribute array is cloned so later changes to the caller's array don't reach this
		// element; the elements themselves are shared, not copied.
		mAttributes = (attributes != null)? attributes.clone() : null;
	}

	/** コンストラクタ。
	 *
	 *  インスタンスを生成する際に使用します。
	 *
	 *  @param name 書籍に定義される要素の名称。未設定の場合が存在する。その場合、name:nullとなる。
	 *  @param binary 要素のデータ。
	 *  @param attributes 要素の属性データ。
	 */
	public MetadataElement(String name, byte[] binary, MetadataElement[] attributes) {
		mKind = ElementKind.BINARY;
		mName = name;
		mText = null;
		// The bytes are cloned so the caller's buffer can be reused without altering the stored
		// value.
		mBinary = (binary != null)? binary.clone() : null;
		mAttributes = (attributes != null)? attributes.clone() : null;
	}
};
