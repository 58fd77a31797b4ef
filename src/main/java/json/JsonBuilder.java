package json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.TypeUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/** A JSON object: a map of values, written out with fastjson. */
public class JsonBuilder {

    public final Map<String, Object> values;
    /** The same map as values. */
    public final Map<String, Object> map;

    public JsonBuilder() {
        this(new LinkedHashMap<>());
    }

    public JsonBuilder(Map<String, Object> values) {
        this.values = values;
        this.map = values;
    }

    public String build() {
        return JSON.toJSONString(values);
    }

    public String toJsonString() {
        return build();
    }

    public String getString(String key) {
        return TypeUtils.castToString(values.get(key));
    }

    public boolean getBoolean(String key) {
        Boolean value = TypeUtils.castToBoolean(values.get(key));
        return value != null && value;
    }

    public int getInt(String key) {
        Integer value = TypeUtils.castToInt(values.get(key));
        return value == null ? 0 : value;
    }

    public float getFloat(String key) {
        Float value = TypeUtils.castToFloat(values.get(key));
        return value == null ? 0f : value;
    }
}
