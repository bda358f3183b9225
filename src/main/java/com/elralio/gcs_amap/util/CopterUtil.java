/*
 * Provides one eagerly created shared instance that answers whether a given aircraft address
 * matches the current communication client's device.
 */
package com.elralio.gcs_amap.util;

import com.elralio.gcs_amap.Global;
import com.elralio.gcs_amap.factory.BaFactory;

/**
 * 飞机相关的判断类
 */
public class CopterUtil {

    //饿汉模式
    private static CopterUtil util = new CopterUtil();

    private CopterUtil() {
    }

    public static CopterUtil getInstance() {
        return util;
    }

    /**
     * 判断飞机是否是连接成功
     * @param mac 飞机mac地址
     * @return 连接成功 返回true 反之返回false
     */
    public boolean isConnection(String mac) {
        // Both mac and BaFactory.ba must be non-null, and the result is true only if the addresses
        // match and the global connection flag is set.
        return mac.equals(BaFactory.ba.getBlueDev()) && Global.BLUE_TOOTH_CONNECTION;

    }
}
