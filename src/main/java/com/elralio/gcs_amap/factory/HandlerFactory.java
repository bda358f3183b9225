/*
 * Holds one process-wide, mutable map from string keys to Android handlers.
 */
package com.elralio.gcs_amap.factory;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

public class HandlerFactory {
    public static Map<String, Handler> handlers = new HashMap<>();

}
