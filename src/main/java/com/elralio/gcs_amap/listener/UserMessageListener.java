/*
 * Implements both message callbacks with empty bodies, so incoming commands and text messages are
 * received and discarded.
 */
package com.elralio.gcs_amap.listener;

import com.elralio.net.ElralioListener;

public class UserMessageListener implements ElralioListener.MessageListener {

    @Override
    public void CommandArrival(String UserID, String Command, String Arg) {

    }

    @Override
    public void TextMessage(String From, String Message, String Time) {

    }

}
