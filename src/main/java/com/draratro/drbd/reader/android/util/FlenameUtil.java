package com.draratro.drbd.reader.android.util;

import android.text.TextUtils;

import com.draratro.drbd.reader.java.drm.DRMTools;
import com.draratro.drbd.reader.java.drm.DRMType;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * (JA) DRM書籍のファイル名生成処理ユーティリティクラス.
 *
 */
public class FlenameUtil {
	/** 除外文字列定義 */
	public static final String[] illegalPatterns= {

		//ASCIIの制御文字および記号（'-'と'_'以外）
		"[\u0001-,\\.-\\/\\:-@\\[-\\^`{-\\\u007f]",

		//制御文字図形（U+2422を除く）
		"[\u2400-\u2421\u2423-\u243f]",

		//サロゲートペア
		"[\ud800-\udfff]",

	};

	/**
	 * DRM書籍のファイル名を生成します.
	 *
	 * <pre>
	 * 1.URLの末尾より拡張子を取得（Marlinの場合は"mnh"固定）
	 * 2.タイトル文字列から除外文字を取り除き、100バイト以内に切り詰める
	 * 3.サンプルの場合は接尾辞を付加し、保存先で既存ファイルと衝突する場合は連番を付加する
	 * </pre>
	 *
	 * @param urlStr 取得元URL
	 * @param labelType ラベル種別（"sample"の場合はサンプル）
	 * @param naviTitle タイトル
	 * @param sampleTitle タイトルの後ろに付加する文字列
	 * @param saveDir 保存先ディレクトリ
	 * @return 生成されたファイル名（生成できない場合はnull）
	 */
	public static String createFileName(String urlStr,String labelType,String naviTitle,
			String sampleTitle,String saveDir) {

		//URLがなければ生成不可
		if (urlStr == null) {
			return null;
		}

		Matcher matcher;
		String fileExtension;

		if(DRMTools.getInstance().getDRMType() == DRMType.MARLIN) {

			//marlinの場合は拡張子を固定
			fileExtension = "mnh";
		} else {
			//URL末尾から拡張子を取得
			matcher = Pattern.compile("^[^?#]*\\.([^\\./?#]*)(?:[?#].*)?$").matcher(urlStr);

			if (matcher.find()) {
				fileExtension = matcher.group(1);
			} else {
				fileExtension = null;
			}

		}


		//ファイル名生成。
		String fileName = new String("");
		String aryPtn[] = illegalPatterns;
		int maxBytesOrdinal = 100;

		if(naviTitle != null) {
			StringBuffer aSb = new StringBuffer();

			int len;
			int strSize;
			String str = new String(naviTitle);

			for (String pattern: aryPtn) {
				str = str.replaceAll(pattern, "");
			}
			len = str.length();
			strSize = str.getBytes().length;
			if(maxBytesOrdinal < strSize) {
				for(len = str.length(); len >= 0; len--) {
					if(maxBytesOrdinal >= str.substring(0, len).getBytes().length) {
						len = str.substring(0, len).length();
						break;
					}
				}
			}

			fileName = fileName + aSb
					.append(str, 0, len).toString();

		} else {
			fileName = fileName.concat("");
		}

		if (TextUtils.isEmpty(fileName) ) {
			Matcher m = Pattern.compile("^.*\\/([^\\/][^\\/|]*)[$^\\.]").matcher(urlStr);
			if (m.find()) {
				fileName = m.group(1);
			} else {
				//取得できない場合UNKNOWNを使用。
				fileName = "UNKNOWN";
			}
		} else {
			String aStr = fileName + "-";
			StringBuffer sb = new StringBuffer();

			int len;
			int strSize;
			String str = sampleTitle;

			if(str != null) {
				for (String pattern: aryPtn) {
					str = str.replaceAll(pattern, "");
				}
				len = str.length();
				strSize = str.getBytes().length;
				if(maxBytesOrdinal < strSize) {
					for(len = str.length(); len >= 0; len--) {
						if(maxBytesOrdinal >= str.substring(0, len).getBytes().length) {
							len = str.substring(0, len).length();
							break;
						}
					}
				}
				fileName = aStr + sb.append(str, 0, len).toString();
			} else {
				fileName = aStr.concat("");
			}
		}

		if (labelType != null && labelType.equals("sample")) {
			fileName = fileName + "-サンプル";
		}

		String baseName = fileName;
		fileName =  fileName + "." + fileExtension;

		//既存ファイルと衝突する場合は連番を付加
		int ext = 0;

		File file = new File(saveDir + "/" +  fileName);
		while(file.exists() && ext < 0xfffe) {
				ext++;

				fileName = new StringBuilder().append(baseName)
						.append("(").append(ext).append(")").append(".").append(fileExtension).toString();
				file = new File(saveDir + "/" +  fileName);
		}

		if (0xfffe == ext) {
			return null;
		} else {
			file = new File(saveDir + "/" +  fileName);
			try {
				//作成できればファイルを削除してファイル名を返す
				if (file.createNewFile()) {
					file.delete();
					return fileName;
				} else {
					return null;
				}
			} catch (IOException e) {
				LogAdapter.error("FlenameUtil", e.getStackTrace().toString());
				e.printStackTrace();
				return null;
			}
		}
	}
}
