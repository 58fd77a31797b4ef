/*
 * APK entry of the file model, with package name, version code, value and payload; it reports item
 * type 4 and copies as ApkItem.
 */
package app.model;

import com.alibaba.fastjson.annotation.JSONField;

public class ApkItem extends FileItem {

	public String value;
	/**
	 * Left out of JSON output; copies share the same byte array.
	 */
	@JSONField(serialize = false)
	public byte[] payload;
	public int versionCode;
	public String packageName;

	@Override
	public Object clone() {
		return copy();
	}

	@Override
	public int getItemType() {
		return 4;
	}

	@Override
	public ApkItem copy() {
		return (ApkItem) super.copy();
	}
}
