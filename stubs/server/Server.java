// Stands in for the messaging server that com.elralio.net.UserClass talks to: a small working
// replacement (TCP 52510, UDP 52520). Accounts and friend lists come from accounts.txt beside it;
// positions are kept in memory only. Run: java server.Server [accounts file]
package server;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Server {
	public static final int TCP_PORT = 52510, UDP_PORT = 52520;
	static final Charset GBK = Charset.forName("GBK");

	// id -> {nick, password, friends (comma separated)}
	final Map<String, String[]> accounts = new HashMap<String, String[]>();
	final Map<String, Session> online = new ConcurrentHashMap<String, Session>();
	final Set<Session> sessions = ConcurrentHashMap.newKeySet();
	// id -> {time, lon|lat|speed|bearing}
	final Map<String, List<String[]>> tracks = new HashMap<String, List<String[]>>();
	final Random random = new Random();
	ServerSocket tcp;
	DatagramSocket udp;

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? args[0] : "stubs/server/accounts.txt");
		System.out.println("Server on TCP " + TCP_PORT + ", UDP " + UDP_PORT);
	}

	// Reads the accounts (lines id|nick|password|friend,friend) and listens on both ports.
	public static Server start(String accountsFile) throws IOException {
		final Server srv = new Server();
		for (String line : Files.readAllLines(Paths.get(accountsFile))) {
			String[] f = line.trim().split("\\|", -1);
			if (f.length == 4 && !line.startsWith("#"))
				srv.accounts.put(f[0], new String[] { f[1], f[2], f[3] });
		}
		srv.tcp = new ServerSocket();
		srv.tcp.setReuseAddress(true);
		srv.tcp.bind(new InetSocketAddress(TCP_PORT));
		srv.udp = new DatagramSocket(null);
		srv.udp.setReuseAddress(true);
		srv.udp.bind(new InetSocketAddress(UDP_PORT));
		new Thread("server-tcp") {
			public void run() {
				try {
					while (true) {
						Session s = srv.new Session(srv.tcp.accept());
						srv.sessions.add(s);
						s.start();
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}.start();
		new Thread("server-udp") {
			public void run() {
				byte[] b = new byte[20];
				DatagramPacket p = new DatagramPacket(b, b.length);
				try {
					while (true) {
						srv.udp.receive(p);
						if (p.getLength() == 20 && b[0] == 'G')
							srv.position(b);
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}.start();
		return srv;
	}

	// Closes both ports and drops every connection at once (reset), as a failed server would.
	public void stop() {
		udp.close();
		try {
			tcp.close();
		} catch (IOException e) {
		}
		for (Session s : sessions) {
			try {
				s.sock.setSoLinger(true, 0);
				s.sock.close();
			} catch (IOException e) {
			}
		}
	}

	boolean friends(String owner, String friend) {
		String[] a = accounts.get(owner);
		return a != null && Arrays.asList(a[2].split(",")).contains(friend);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String md5(String s) {
		try {
			StringBuilder r = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
				r.append(String.format("%02x", b));
			return r.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int le(byte[] b, int i) {
		return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8 | (b[i + 2] & 0xFF) << 16 | (b[i + 3] & 0x7F) << 24;
	}

	// A datagram from UserClass.SendPos: G, id, key (the challenge less its last digit, mod 256),
	// lon and lat *1e6, speed, bearing. Passed on to those who follow the sender.
	void position(byte[] b) {
		String id = String.valueOf(le(b, 1));
		Session u = online.get(id);
		if (u == null || (b[5] & 0xFF) != Integer.parseInt(u.rnd.substring(0, u.rnd.length() - 1)) % 256)
			return;
		String pos = BigDecimal.valueOf(le(b, 6), 6).toPlainString() + "|"
				+ BigDecimal.valueOf(le(b, 10), 6).toPlainString() + "|" + (b[14] & 0xFF) + "|"
				+ ((b[15] & 0xFF) + (b[16] & 0xFF) * 256);
		synchronized (tracks) {
			if (!tracks.containsKey(id))
				tracks.put(id, new ArrayList<String[]>());
			tracks.get(id).add(new String[] { now(), pos });
		}
		for (Session s : online.values())
			if (s.follows.contains(id))
				s.send("G" + id + "|" + pos);
	}

	class Session extends Thread {
		final Socket sock;
		final Set<String> follows = ConcurrentHashMap.newKeySet();
		final String rnd = String.valueOf(100000 + random.nextInt(900000));
		String id;
		OutputStream out;

		Session(Socket sock) {
			this.sock = sock;
		}

		String ip() {
			return sock.getInetAddress().getHostAddress();
		}

		public void run() {
			try {
				sock.setSoTimeout(60 * 1000);
				DataInputStream in = new DataInputStream(sock.getInputStream());
				out = new BufferedOutputStream(sock.getOutputStream());
				send("R" + rnd);
				while (true) {
					byte[] b = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
					in.readFully(b);
					if (b.length > 0)
						handle(b);
				}
			} catch (IOException e) {
				// connection gone
			} finally {
				sessions.remove(this);
				if (id != null && online.remove(id, this))
					tellFriends("UF" + id);
				try {
					sock.close();
				} catch (IOException e) {
				}
			}
		}

		void handle(byte[] b) {
			String s = new String(b, GBK);
			if (id == null) {
				if (b[0] == 'L')
					login(s.substring(1).split("\\|"));
				return;
			}
			switch (b[0]) {
			case 'N':
				send("N");
				break;
			case 'U':
				if (s.equals("UG"))
					friendList();
				break;
			case 'M': // M<to,to>|text -> M<from>|time|text
				forward(b, 1, "M" + id + "|" + now(), 0);
				break;
			case '*': // *<to>|command (stream data may follow as bytes)
				forward(b, 1, "*" + id, 0);
				break;
			case 'F': // FB, FC, FE, FR carry the other side's id; FO reaches the sender as FO<file id>|length
				if (b[1] == 'O')
					forward(b, 2, "FO", 1);
				else
					forward(b, 2, s.substring(0, 2) + id, 0);
				break;
			case 'G': // GG<id> follows a friend's positions, GE<id> stops
				if (b[1] == 'G' && friends(id, s.substring(2)))
					follows.add(s.substring(2));
				else if (b[1] == 'E')
					follows.remove(s.substring(2));
				break;
			case '~': // ~<id>|<since> -> ~<id>|<since>|time,lon,lat,speed,bearing|...
				String[] f = s.substring(1).split("\\|");
				StringBuilder r = new StringBuilder("~" + f[0] + "|" + f[1]);
				synchronized (tracks) {
					if (friends(id, f[0]) && tracks.containsKey(f[0]))
						for (String[] p : tracks.get(f[0]))
							if (p[0].compareTo(f[1]) >= 0 && r.length() < 60000)
								r.append('|').append(p[0]).append(',').append(p[1].replace('|', ','));
				}
				send(r.toString());
				break;
			default:
				break;
			}
		}

		void login(String[] f) {
			String[] a = accounts.get(f[0]);
			if (a == null) {
				send("LU");
			} else if (f.length < 2 || !f[1].equals(md5(md5(f[0] + a[1]) + rnd))) {
				send("LP");
			} else {
				send("LO" + a[0] + "|" + ip());
				id = f[0];
				online.put(id, this);
				tellFriends("UO" + id + "|" + ip());
			}
		}

		void friendList() {
			String[] mine = accounts.get(id)[2].split(",");
			for (String f : mine)
				if (accounts.containsKey(f))
					send("UA" + f + "|" + accounts.get(f)[0]);
			for (String f : mine)
				if (online.containsKey(f))
					send("UO" + f + "|" + online.get(f).ip());
			send("UE");
		}

		// Sends to every online session that has this user as a friend.
		void tellFriends(String msg) {
			for (Session s : online.values())
				if (s != this && friends(s.id, id))
					s.send(msg);
		}

		// Passes b (receivers from 'from' up to the first '|') to each receiver that has this user
		// as a friend: head, then b from that '|' on, less 'skip' bytes.
		void forward(byte[] b, int from, String head, int skip) {
			int bar = from;
			while (bar < b.length && b[bar] != '|')
				bar++;
			byte[] h = head.getBytes(GBK);
			byte[] msg = Arrays.copyOf(h, h.length + b.length - bar - skip);
			System.arraycopy(b, bar + skip, msg, h.length, b.length - bar - skip);
			for (String to : new String(b, from, bar - from, GBK).split(",")) {
				Session s = online.get(to);
				if (s != null && friends(to, id))
					s.send(msg);
			}
		}

		void send(String msg) {
			send(msg.getBytes(GBK));
		}

		synchronized void send(byte[] msg) {
			try {
				out.write(new byte[] { (byte) msg.length, (byte) (msg.length >> 8) });
				out.write(msg);
				out.flush();
			} catch (IOException e) {
				// the reader side notices the loss
			}
		}
	}
}
