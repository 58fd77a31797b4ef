package json;

import com.alibaba.fastjson.JSON;

/** Reads and writes JSON with fastjson. */
public class JsonParser {

    public static JsonBuilder parse(String text) {
        return new JsonBuilder(JSON.parseObject(text));
    }

    public static String toJson(Object value) {
        return JSON.toJSONString(value);
    }
}
