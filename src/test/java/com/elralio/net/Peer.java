/*
 * Logs one UserClass in to a server on localhost and turns each listener callback it gets into a
 * queued record that a test can wait for. One dynamic proxy stands in for every listener interface
 * nested in ElralioListener. Each call is printed, and its arguments are added to a queue kept per
 * method name, which take and next drain in arrival order. Each Peer joins the static list all, so
 * closeAll can shut every one down after a test.
 */
package com.elralio.net;

import android.os.Handler;
import android.os.HandlerThread;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;

/**
 * A UserClass logged in to this machine, recording its listener calls. It is built on its own Looper
 * thread, so its MyHandler delivers events as they come (the paused main looper would hold them).
 */
class Peer implements InvocationHandler {
	/**
	 * Static, so it outlives a test unless closeAll clears it. A Peer is added only after start
	 * returns, so one whose constructor throws is never in this list.
	 */
	static final List<Peer> all = new ArrayList<Peer>();
	final ConcurrentHashMap<String, BlockingQueue<Object[]>> calls = new ConcurrentHashMap<String, BlockingQueue<Object[]>>();
	final String id;
	UserClass u;
	UserClass.StreamOBJ stream; // kept at StreamRevStart, as the library drops it from RevStreamList at its end

	Peer(String id, String password) throws Exception {
		this.id = id;
		HandlerThread t = new HandlerThread(id);
		t.start();
		final BlockingQueue<UserClass> made = new LinkedBlockingQueue<UserClass>();
		// UserClass is built on the new thread so its handler uses that looper. made hands the
		// instance back, and take blocks until the post has run.
		new Handler(t.getLooper()).post(() -> made.add(new UserClass()));
		u = made.take();
		// Proxy accepts only interfaces, so a public nested class in ElralioListener would make
		// this throw IllegalArgumentException.
		Object l = Proxy.newProxyInstance(getClass().getClassLoader(), ElralioListener.class.getClasses(), this);
		u.SetLoginListener((ElralioListener.LoginListener) l);
		u.SetUserStateListener((ElralioListener.UserStateListener) l);
		u.SetMessageListener((ElralioListener.MessageListener) l);
		u.SetFileTranslateListener((ElralioListener.FileTranslateListener) l);
		u.SetLocationListener((ElralioListener.LocationListener) l);
		u.SetStreamTranslateListener((ElralioListener.StreamTranslateListener) l);
		// Listeners are set before start so that callbacks from the login are recorded.
		u.start("localhost", id, password);
		all.add(this);
	}

	public Object invoke(Object proxy, Method m, Object[] a) {
		// The regex keeps the first 200 characters and adds "..." only when more follow. (?s) lets
		// a multi-line argument be cut too.
		System.out.println((id + ": " + m.getName() + " " + Arrays.toString(a)).replaceAll("(?s)(.{200}).+", "$1..."));
		// Done before the call is queued, so a test woken by take("StreamRevStart") already sees
		// stream set.
		if (m.getName().equals("StreamRevStart"))
			stream = u.RevStreamList.get((Integer) a[0]);
		// A no-argument method arrives with a null array, which the queue would reject and take
		// would read as a timeout.
		q(m.getName()).add(a == null ? new Object[0] : a);
		// null suits only void methods; a method returning a primitive would throw
		// NullPointerException at its caller.
		return null;
	}

	BlockingQueue<Object[]> q(String call) {
		// Whichever of invoke and take comes first creates the queue, so a take that starts before
		// its callback waits on the queue that callback fills.
		calls.putIfAbsent(call, new LinkedBlockingQueue<Object[]>());
		return calls.get(call);
	}

	/** The arguments of the next call of that listener method (waits up to 10 s). */
	Object[] take(String call) throws InterruptedException {
		// Each take consumes one call; calls not yet taken stay queued, in order, for later takes
		// of that name.
		Object[] a = q(call).poll(10, TimeUnit.SECONDS);
		assertNotNull(id + " got no " + call, a);
		return a;
	}

	String next(String call) throws InterruptedException {
		// A call with arguments "bob" and 1 gives "[bob, 1]"; a no-argument call gives "[]".
		return Arrays.toString(take(call));
	}

	void close() {
		u.close(true);
	}

	static void closeAll() {
		for (Peer p : all)
			p.close();
		all.clear();
	}
}
