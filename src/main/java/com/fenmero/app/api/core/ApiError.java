/*
 * Holds an error code and optional message; toMap always includes the code and adds the message
 * only when non-null.
 */
package com.fenmero.app.api.core;

import java.util.HashMap;
import java.util.Map;

public class ApiError {

    private int code;
    private String message;

    Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("code", code);
        if (null != message) {
            map.put("message", message);
        }
        return map;
    }

}
