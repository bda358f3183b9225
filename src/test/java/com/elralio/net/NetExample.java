/*
 * Walks two peers through one session against the local server, each Peer waiting for named
 * listener events. The session covers login, a text, a command, a file the receiver must accept
 * before it is written, a position, and a failed login.
 */
package com.elralio.net;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import server.Server;

/**
 * Example of com.elralio.net (not part of the ordinary test run): starts the messaging-server replacement
 * on this machine, logs Alice (1001) and Bob (1002) in, has them exchange a text message, a command, a
 * small file and a position, then tries a wrong password. Prints every listener call.
 * Run: mvn -q test -Dtest=NetExample
 */
@RunWith(RobolectricTestRunner.class)
public class NetExample {
	@Test
	public void run() throws Exception {
		Server srv = Server.start("stubs/server/accounts.txt");
		Peer alice = new Peer("1001", "alice123");
		Peer bob = new Peer("1002", "bob456");
		alice.next("RefreshFriendListCompleted");
		bob.next("RefreshFriendListCompleted");

		alice.u.SendTextMsg("1002", "Hello Bob");
		bob.next("TextMessage");
		alice.u.SendCMDMsg("1002", "GOTO|30.5|120.25");
		bob.next("CommandArrival");

		File f = File.createTempFile("example", ".txt");
		Files.write(f.toPath(), "a small file".getBytes("UTF-8"));
		alice.u.SendFile("1002", f.getPath());
		// The transfer starts only once the receiver confirms the FileOBJ from its
		// ReceiveFileConfim event with a target path.
		bob.u.ConfimReciveFile((UserClass.FileOBJ) bob.take("ReceiveFileConfim")[0], true, f + ".in");
		bob.next("FileRevFinish");
		System.out.println("Bob's copy: " + new String(Files.readAllBytes(new File(f + ".in").toPath()), "UTF-8"));

		bob.u.StartGetLocation("1001");
		// Positions are resent until one arrives, each round waiting up to 200 ms on the
		// GetUserLocation queue.
		do
			alice.u.SendPos(116.397128, 39.916527, 5, 90);
		while (bob.q("GetUserLocation").poll(200, TimeUnit.MILLISECONDS) == null);

		// A wrong password still produces a UserLogin event, which carries the failure.
		new Peer("1002", "wrong").next("UserLogin");
		Peer.closeAll();
		srv.stop();
	}
}
