/*
 * Implements every login callback with an empty body, so login results, friend-list refreshes and
 * network errors are received and ignored.
 */
package com.elralio.gcs_amap.listener;

import com.elralio.net.ElralioListener;
import com.elralio.net.UserClass;

public class UserListenerImpl implements ElralioListener.LoginListener {

    @Override
    public void UserLogin(UserClass.LoginState state, String mNUM) {

    }

    @Override
    public void RefreshFriendListCompleted() {

    }

    @Override
    public void NetError() {

    }

}
