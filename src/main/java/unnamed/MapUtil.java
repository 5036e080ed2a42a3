package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtil {
    // The map keeps the pairs in the order given.
    public static Map<String, Object> mapOf(KeyValue[] pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (KeyValue pair : pairs) {
            map.put(pair.key, pair.value);
        }
        return map;
    }
}
