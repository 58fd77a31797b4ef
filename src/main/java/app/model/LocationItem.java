/*
 * Location item whose path holds a JSON object. The constructor parses latitude, longitude,
 * address, name and type from it. toString writes the same fields back as ordered JSON, with
 * placeName under "name". Kind is 8 when sent and 7 otherwise.
 */
package app.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class LocationItem extends Item {

	public int type;
	public String latitude;
	public String longitude;
	public String address;
	public String placeName;

	public LocationItem(String path) {
		this.path = path;
		// Throws if path is not valid JSON.
		JSONObject json = JSON.parseObject(path);
		latitude = json.getString("latitude");
		longitude = json.getString("longitude");
		address = json.getString("address");
		placeName = json.getString("name");
		// A missing type yields 0.
		type = json.getIntValue("type");
	}

	@Override
	public Item copy() {
		return (LocationItem) super.copy();
	}

	@Override
	public int getKind() {
		return sent ? 8 : 7;
	}

	@Override
	public Object clone() {
		return (LocationItem) super.copy();
	}

	@Override
	public String toString() {
		// The true flag keeps keys in insertion order in the output.
		JSONObject json = new JSONObject(true);
		json.put("type", type);
		json.put("latitude", latitude);
		json.put("longitude", longitude);
		json.put("address", address);
		json.put("name", placeName);
		return json.toJSONString();
	}
}
