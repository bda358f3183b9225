/*
 * Holds one shared communication client, null until assigned elsewhere, and the compass offset
 * parameter names, joined into one space-separated string ordered X, Z, Y.
 */
package com.elralio.gcs_amap.factory;

import com.elralio.gcs_amap.comms.CommunicationClient;

/**
 * 蓝牙通讯
 */
public class BaFactory {

    public static CommunicationClient ba = null;

    public static final String COMPASS_OFS_X = "COMPASS_OFS_X";
    public static final String COMPASS_OFS_Y = "COMPASS_OFS_Y";
    public static final String COMPASS_OFS_Z = "COMPASS_OFS_Z";

    public static final String COMPASS = COMPASS_OFS_X + " " + COMPASS_OFS_Z + " " + COMPASS_OFS_Y;

}
