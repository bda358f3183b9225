/*
 * Tests the UserClass client through Peer wrappers against a local server started fresh for each
 * test. The tests cover login results, dropped links and reconnects, friend presence, text and
 * commands, file and picture transfers with their accept step, positions and tracks, and
 * multi-recipient streams. up logs 1001 in and waits for its friend list; bob adds 1002 the same
 * way. down closes every peer and stops the server, so no socket outlives a test.
 */
package com.elralio.net;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import server.Server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** com.elralio.net against the messaging-server replacement on this machine; Alice is logged in first. */
@RunWith(RobolectricTestRunner.class)
public class NetTest {
	/**
	 * Shape of a time stamp: ten digits or dashes, a space, then eight digits or colons.
	 */
	static final String TIME = "[-0-9]{10} [:0-9]{8}";
	Server srv;
	Peer a, b;

	@Before
	public void up() throws Exception {
		srv = Server.start("stubs/server/accounts.txt");
		a = new Peer("1001", "alice123");
		assertEquals("[LoginOk, Alice]", a.next("UserLogin"));
		a.next("RefreshFriendListCompleted");
	}

	@After
	public void down() {
		Peer.closeAll();
		srv.stop();
	}

	void bob() throws Exception {
		b = new Peer("1002", "bob456");
		b.next("RefreshFriendListCompleted");
	}

	@Test
	public void loginFailuresNetErrorAndClose() throws Exception {
		// Login failures come back as a UserLogin event with an empty second field, for a wrong
		// password and for an unknown user.
		assertEquals("[LoginPwdError, ]", new Peer("1002", "alice123").next("UserLogin"));
		assertEquals("[LoginNoUser, ]", new Peer("1009", "x").next("UserLogin"));
		bob();
		b.close();
		srv.stop();
		// Stopping the server must surface a NetError on the live peer, and a later failed write
		// must report one again.
		a.next("NetError");
		a.u.SendCMDMsg("1002", "X"); // a failed write is reported too
		a.next("NetError");
		// A bare ServerSocket on the server's port, which accepts and closes at once, checks that
		// a clean end of stream also counts as NetError.
		try (ServerSocket ss = new ServerSocket(Server.TCP_PORT)) { // a server that ends the link cleanly
			Peer d = new Peer("1009", "x");
			ss.accept().close();
			d.next("NetError");
		}
		// Created while no server runs, this peer first reports NetError and then logs in by
		// itself once the server is back.
		Peer c = new Peer("1003", "zhang789");
		c.next("NetError");
		srv = Server.start("stubs/server/accounts.txt");
		assertEquals("[LoginOk, 张三]", c.next("UserLogin"));
		// getNCmded false with iTimeout 9 makes the heartbeat treat the link as dead at once; a
		// answers with LoginDropped and a fresh login.
		for (Peer p : new Peer[] { a, b }) { // skip the heartbeat's 20 s wait
			p.u.getNCmded = false;
			p.u.iTimeout = 9;
		}
		assertEquals("[LoginDropped, ]", a.next("UserLogin"));
		assertEquals("[LoginOk, Alice]", a.next("UserLogin"));
		a.next("RefreshFriendListCompleted");
		assertEquals(2, a.u.FriendList.size());
		Thread.sleep(1000);
		// b keeps only its first login and gets no NetError, so a closed client does not
		// reconnect.
		assertEquals(1, b.q("UserLogin").size());
		assertTrue(b.q("NetError").isEmpty());
		b.q("UserLogin").clear();
		b.u.start("localhost", "1002", "bob456"); // a new start after close(true) has its heartbeat again
		assertEquals("[LoginOk, Bob]", b.next("UserLogin"));
		// The socket and reader thread are captured before the forced drop, so the check below can
		// confirm the reconnect ended both.
		Socket s = b.u.mytcpClient;
		Thread t = b.u.ClientThread;
		b.u.getNCmded = false;
		b.u.iTimeout = 9;
		assertEquals("[LoginDropped, ]", b.next("UserLogin"));
		assertEquals("[LoginOk, Bob]", b.next("UserLogin"));
		assertTrue(s.isClosed() && !t.isAlive()); // the reconnect ends the old link and its reader
	}

	@Test
	public void friendsOnlineOffline() throws Exception {
		assertEquals(2, a.u.FriendList.size());
		new Peer("1003", "zhang789");
		// Presence events arrive as 0, nick and address; going offline gives 1 and nick, and the
		// friend entry stays with its online flag cleared.
		assertEquals("[0, 张三, 127.0.0.1]", a.next("UserOnline"));
		bob();
		assertEquals("[0, Bob, 127.0.0.1]", a.next("UserOnline"));
		assertTrue(b.u.getUserPropertyByUserId("1001").isUserOnline());
		b.close();
		assertEquals("[1, Bob]", a.next("UserOffline"));
		assertEquals("Bob", a.u.FriendList.get(1).getUserNick());
		assertFalse(a.u.getUserPropertyByUserId("1002").isUserOnline());
	}

	@Test
	public void textAndCommand() throws Exception {
		bob();
		Thread.sleep(1000); // the stamp kept is the sending time
		String t = a.u.sDateFormat.format(new Date());
		a.u.SendTextMsg("1002", "你好|Bob");
		// The stored entry holds its time from offset 2 to 21, and it must not be earlier than t,
		// taken just before sending.
		assertTrue(a.u.getUserPropertyByUserId("1002").userMessage.get(0).substring(2, 21).compareTo(t) >= 0);
		Object[] m = b.take("TextMessage");
		assertEquals("1001", m[0]);
		assertEquals("你好|Bob", m[1]);
		assertTrue(((String) m[2]).matches(TIME));
		a.u.SendTextMsg("1002", "");
		assertEquals("", b.take("TextMessage")[1]);
		a.u.SendCMDMsg("1002", "GOTO|30.5|120.25");
		// A command is split at its first bar into name and remainder; without a bar the remainder
		// is empty.
		assertEquals("[1001, GOTO, 30.5|120.25]", b.next("CommandArrival"));
		a.u.SendCMDMsg("1002", "TAKEOFF");
		assertEquals("[1001, TAKEOFF, ]", b.next("CommandArrival"));
	}

	@Test
	public void fileAndPicture() throws Exception {
		bob();
		// Seeded bytes give the same content on every run, and 100000 of them make a transfer long
		// enough to report progress.
		byte[] data = new byte[100000];
		new Random(1).nextBytes(data);
		File f = File.createTempFile("net", ".bin");
		Files.write(f.toPath(), data);
		a.u.SendFile("1002", f.getPath());
		UserClass.FileOBJ o = (UserClass.FileOBJ) b.take("ReceiveFileConfim")[0];
		assertEquals(UserClass.FileType.DataFile, o.FileType);
		assertTrue(o.FileModDate.matches(TIME));
		b.u.ConfimReciveFile(o, true, f + ".in");
		// After the accept, receiver and sender each report progress and a finish naming the other
		// peer's id and the file name, and the copy must match byte for byte.
		assertEquals("[0]", b.next("StartRevFile"));
		assertTrue((Float) b.take("FileRevProgress")[2] > 0);
		a.next("FileSendProgress");
		assertEquals("[0, 1001, " + f.getName() + "]", b.next("FileRevFinish"));
		assertEquals("[0, 1002, " + f.getName() + "]", a.next("FileSendFinish"));
		assertArrayEquals(data, Files.readAllBytes(new File(f + ".in").toPath()));

		b.q("FileRevProgress").clear();
		a.u.SendPicture("1002", f.getPath());
		o = (UserClass.FileOBJ) b.take("ReceiveFileConfim")[0];
		assertEquals(UserClass.FileType.PicFile, o.FileType);
		b.u.ConfimRecivePicture(o, true, f + ".pic");
		assertEquals("[0]", b.next("StartRevFile"));
		assertTrue((Float) b.take("FileRevProgress")[2] > 0);
		b.next("FileRevFinish");
		assertArrayEquals(data, Files.readAllBytes(new File(f + ".pic").toPath()));

		// A missing source file produces no offer, so the next offer received is for the real
		// file.
		a.u.SendFile("1002", f + ".none");
		a.u.SendFile("1002", f.getPath());
		o = (UserClass.FileOBJ) b.take("ReceiveFileConfim")[0];
		assertEquals(f.getName(), o.Filename);
		// A path inside a regular file cannot be opened, so this accept is not taken; the refuse
		// that follows reaches the sender as FileSendRefused, and a later command shows the link
		// still works.
		b.u.ConfimReciveFile(o, true, f + "/in"); // cannot be opened: not accepted
		b.u.RefuseReciveFile(o);
		assertEquals("[0, 1002, " + f.getName() + "]", a.next("FileSendRefused"));
		a.u.SendCMDMsg("1002", "X");
		b.next("CommandArrival");
	}

	@Test
	public void positions() throws Exception {
		bob();
		b.u.StartGetLocation("1001");
		Object[] g;
		do
			a.u.SendPos(116.397128, 39.916527, 12, 270);
		while ((g = b.q("GetUserLocation").poll(200, TimeUnit.MILLISECONDS)) == null);
		assertEquals("[1001, 116.397128, 39.916527, 12.0, 270.0]", Arrays.toString(g));
		b.u.GetTrack("1001", "2000-01-01 00:00:00");
		// The track since the given start is text in which altitude and heading appear as whole
		// numbers.
		assertTrue(b.next("GetUserTrack").contains(",116.397128,39.916527,12,270"));
	}

	@Test
	public void stream() throws Exception {
		bob();
		Peer c = new Peer("1003", "zhang789");
		c.next("RefreshFriendListCompleted");
		byte[] data = new byte[100000];
		new Random(2).nextBytes(data);
		// Recipients are a comma-separated id list; each one gets start, progress 0 and 8, and a
		// finish with identical bytes.
		a.u.SendStream("1002,1003", data);
		for (Peer p : new Peer[] { b, c }) {
			assertEquals("[0]", p.next("StreamRevStart"));
			assertEquals("[0, 8]", p.next("StreamRevProgress"));
			p.next("StreamRevFinish");
			assertArrayEquals(data, p.stream.StreamData);
		}
		assertEquals("[8]", a.next("StreamSendProgress"));
		// The sender sees two StreamSendFinish events, the first with 0 or 1 and the second with
		// 0.
		assertTrue(a.next("StreamSendFinish").matches("\\[[01]\\]"));
		assertEquals("[0]", a.next("StreamSendFinish"));
	}
}
