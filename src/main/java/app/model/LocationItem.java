package app.model;

import convert.Conv;
import json.JsonBuilder;
import json.JsonParser;

public class LocationItem extends Item {

	public int type;
	public String latitude;
	public String longitude;
	public String address;
	public String placeName;

	/**
	 * path holds the JSON text itself; toString writes the same keys back, with placeName stored
	 * under "name".
	 */
	public LocationItem(String path) {
		this.path = path;
		JsonBuilder json = JsonParser.parse(path);
		latitude = json.getString("latitude");
		longitude = json.getString("longitude");
		address = json.getString("address");
		placeName = json.getString("name");
		type = Conv.toInt(json.map.get("type"));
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
		// Same result as copy(): a shallow LocationItem.
		return (LocationItem) super.copy();
	}

	@Override
	public String toString() {
		JsonBuilder json = new JsonBuilder();
		json.map.put("type", type);
		json.map.put("latitude", latitude);
		json.map.put("longitude", longitude);
		json.map.put("address", address);
		json.map.put("name", placeName);
		return json.toJsonString();
	}
}
