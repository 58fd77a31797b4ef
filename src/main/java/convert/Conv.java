package convert;

import com.alibaba.fastjson.util.TypeUtils;

/** Value conversion for JSON values. */
public class Conv {

    /** The value as an int (numbers and numeric strings); 0 for null. */
    public static int toInt(Object value) {
        Integer i = TypeUtils.castToInt(value);
        return i == null ? 0 : i;
    }
}
