/*
 * Runs one client session against a TCP server on port 52510, reporting everything it learns as
 * events. A background thread connects, reads length-prefixed frames and hands each to
 * ProcessData. ProcessData decodes the GBK text, updates the friend list and the file and stream
 * transfer records, and answers through SendCmd. Outgoing frames are GB2312 text after a two-byte
 * length with the low byte first, sometimes followed by raw bytes. RaiseEvent wraps each result in
 * a MyEventsOBJ and posts it to localHandler, while a one-second timer sends heartbeats and
 * restarts the session when they go unanswered. start must run before any send method, because it
 * creates the transfer lists and the thread that opens the output stream.
 */
package com.elralio.net;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Message;
import android.os.StrictMode;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.CollationKey;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({ "NewApi", "SdCardPath" })
public class UserClass {

	// Replaced with an empty list on every successful login reply and filled by UA entries.
	// PaiXuFunction reorders it in place, online friends first, and rewrites each entry's
	// userIndex to its new position.
	public List<UserProperty> FriendList;

	public List<UserProperty> SortFriendList;

	// Receive thread of the current connection. The heartbeat joins it before reconnecting, so the
	// old read loop has finished before a new one starts.
	Thread ClientThread;

	// Set by ConnectServer; both close() and the receive thread's exit path close it.
	Socket mytcpClient;

	InputStream TCPInStream;

	OutputStream TCPOutStream;

	// Seconds since the last outgoing command. Every SendCmd overload resets it to zero, and the
	// timer adds one per tick and acts when it reaches 10.
	int iTimeout;

	// Created by the first ConnectServer and kept across reconnects; only close(true) cancels it
	// and sets it back to null.
	Timer MyTimer;

	String sMyID;
	// Holds the MD5 hex of the ID joined with the plain password, never the password itself. The
	// login answer hashes it again together with the server's random text.
	String SMyPassword;

	// Random text from the server's R frame, with its last character removed after the login
	// answer is sent. SendPos parses it as an integer, so it must be numeric by then.
	String sMyTempRnd;

	String sMyNick;

	String sMyHost;

	// The receive loop runs while this is false. A read failure sets it, and so does the heartbeat
	// just before it reconnects.
	boolean CommError;

	int UserNo;

	// Stored by the matching Set method; this class itself never calls any of the listener fields.
	ElralioListener.LoginListener LoginListener;

	ElralioListener.UserStateListener UserStateListener;

	ElralioListener.MessageListener MessageListener;

	ElralioListener.FileTranslateListener FileTranslateListener;

	ElralioListener.LocationListener LocationListener;

	ElralioListener.StreamTranslateListener StreamTranslateListener;

	// Shared by file offers and the local message log, so both use the same yyyy-MM-dd HH:mm:ss
	// form.
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	// Destination port for SendPos datagrams; TCP commands go to port 52510 in ConnectServer.
	int udp_port = 52520;
	DatagramSocket s = null;

	// Resolved once in start so that every position report reuses the address; a failed lookup is
	// only printed and leaves this null.
	InetAddress udpServerHost = null;
	public String MapServerID = "15";

	// Set true by the LO reply and not cleared anywhere in this class, so isLogin keeps returning
	// true after a drop.
	boolean LoginFlag = false;
	// RaiseEvent posts every event here instead of calling listeners from the receive or timer
	// thread.
	MyHandler localHandler = new MyHandler(this);
	byte[] tcpByte = new byte[2048];

	// True while no heartbeat is outstanding. The timer clears it when it sends N, and an N frame
	// from the server sets it again; still false at the next 10-second tick means the link is
	// treated as dropped.
	boolean getNCmded = true;

	// Last position as decimal strings, filled by SendPos from the doubles it sends and also
	// settable through the setters.
	String MyLatitude;

	String MyLongitude;

	String MySpeed;

	String Mybearing;

	int iCallTimeOut = 0;

	String callUserId;

	boolean isIncomingCall = false;

	boolean isCalling = false;

	Message message = new Message();

	// Marks a shutdown started through close, so that the receive thread neither reports NetError
	// nor calls close again. The receive thread clears it when it exits, and the heartbeat clears
	// it after the join and before restarting.
	boolean closing;

	public String getMyID() {
		return sMyID;
	}

	public String getMyPassword() {
		return SMyPassword;
	}

	public String getMyTempRnd() {
		return sMyTempRnd;
	}

	public String getMyNick() {
		return sMyNick;
	}

	public String getMyHost() {
		return sMyHost;
	}

	public String getMyLatitude() {
		return MyLatitude;
	}

	public void setMyLatitude(String myLatitude) {
		MyLatitude = myLatitude;
	}

	public String getMyLongitude() {
		return MyLongitude;
	}

	public void setMyLongitude(String myLongitude) {
		MyLongitude = myLongitude;
	}

	public String getMySpeed() {
		return MySpeed;
	}

	public void setMySpeed(String mySpeed) {
		MySpeed = mySpeed;
	}

	public String getMybearing() {
		return Mybearing;
	}

	public void setMybearing(String mybearing) {
		Mybearing = mybearing;
	}

	// Blocks until a TCP connection succeeds, raising NetError on every failed attempt, then
	// starts the heartbeat timer if none exists yet. It is called only from the receive thread's
	// run, so the retries never block whoever called start.
	private void ConnectServer() {
		do {
			try {
				mytcpClient = new Socket(sMyHost, 52510);
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
				RaiseEvent(ehnetEvent.NetError, null, null);
			} catch (IOException e1) {
				e1.printStackTrace();
				RaiseEvent(ehnetEvent.NetError, null, null);
			}
			// Pauses so an unreachable host is retried at most once every two seconds.
			if (mytcpClient == null)
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		} while (mytcpClient == null);

		// Only the first connection creates the timer. Reconnects reuse it, because the heartbeat
		// closes with close(false), which leaves the timer running.
		if (MyTimer == null) {
			MyTimer = new Timer();
			// 每秒计时一次，超时后发送心跳N，未收到回应则重连
			MyTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Example: if no command is sent, iTimeout reaches 10 after ten ticks and the
					// timer sends N. If no N frame arrives before ten more ticks pass, the else
					// branch reconnects. Any SendCmd in between resets the count and so pushes the
					// heartbeat back.
					iTimeout++;
					if (iTimeout == 10) {
						iTimeout = 0;
						if (getNCmded) {
							getNCmded = false;
							SendCmd("N");
							System.out.println("发送N");
						} else {
							// Reports the drop and ends the current read loop through CommError.
							// It marks the heartbeat as answered so the new session starts a fresh
							// cycle.
							RaiseEvent(ehnetEvent.UserLogin,
									LoginState.LoginDropped, null);
							CommError = true;
							getNCmded = true;
							// 先关闭旧连接并等旧接收线程结束，它的收尾不会再关掉新连接
							close(false);
							try {
								ClientThread.join();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// Reset so that the new receive thread reports its failures as
							// NetError again.
							closing = false;
							// Restarts with the stored hash through the four-argument overload, so
							// the password is not hashed a second time; that overload ignores the
							// third argument.
							start(sMyHost, sMyID, "", SMyPassword);
							System.out.println("重连服务");
						}
					}
				}
			}, 0, 1000);
		}
	}

	// Hashes the ID with the password, resets session state and launches a new receive thread,
	// then returns at once. The outcome arrives later as a UserLogin or NetError event. Each call
	// replaces both transfer lists, discarding any records left from an earlier session.
	public void start(String strHost, String UsernameA, String PasswordA) {
		// Applies a StrictMode thread policy that detects all checks on the calling thread, on API
		// level 11 and above.
		if (Build.VERSION.SDK_INT >= 11) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectAll().build());
		}

		/* 建立Socket套接字 */
		try {
			s = new DatagramSocket();
			udpServerHost = InetAddress.getByName(strHost);
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		iTimeout = 0;
		sMyHost = strHost;
		sMyID = UsernameA;
		// Example: ID 1001 with password abc hashes the string 1001abc and stores the 32-character
		// lowercase hex result.
		SMyPassword = getMD5Str(sMyID + PasswordA);
		// The lists are created before the receive thread starts, because ProcessData reads them
		// as soon as frames arrive.
		SendFileList = new ArrayList<FileOBJ>();
		RevFileList = new ArrayList<FileOBJ>();
		ClientThread = new TCPClientThread();
		ClientThread.start();
	}

	// Same steps as the three-argument start, but it takes the ready-made ID/password hash and
	// does not use PasswordA. The heartbeat reconnect depends on this overload.
	public void start(String strHost, String UsernameA, String PasswordA,
			String IDPwdmd5) {
		if (Build.VERSION.SDK_INT >= 11) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectAll().build());
		}

		/* 建立Socket套接字 */
		try {
			s = new DatagramSocket();
			udpServerHost = InetAddress.getByName(strHost);
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		iTimeout = 0;
		sMyHost = strHost;
		sMyID = UsernameA;
		SMyPassword = IDPwdmd5;
		SendFileList = new ArrayList<FileOBJ>();
		RevFileList = new ArrayList<FileOBJ>();
		ClientThread = new TCPClientThread();
		ClientThread.start();
	}

	// Flags the shutdown as intended and closes the socket; the blocked read in the receive thread
	// then throws and its loop ends. The transfer lists are set to null, so start must run again
	// before file commands can be handled.
	public void close(boolean bRet) {
		try {
			closing = true;
			// With bRet false the timer survives, which is how the heartbeat keeps itself alive
			// across a reconnect.
			if (bRet && MyTimer != null) {
				MyTimer.cancel();
				MyTimer = null;
			}
			mytcpClient.close();
			SendFileList = null;
			RevFileList = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Returns the MD5 digest of the string's UTF-8 bytes as 32 lowercase hex characters. The
	// process exits if MD5 is not available.
	public String getMD5Str(String str) {
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(str.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			System.out.println("NoSuchAlgorithmException caught!");
			System.exit(-1);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte[] byteArray = messageDigest.digest();
		StringBuffer md5StrBuff = new StringBuffer();
		for (int i = 0; i < byteArray.length; i++) {
			// Pads bytes that print as one hex digit: 0x0a gives a, so a 0 is prepended to make 0a
			// and keep two characters per byte.
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
				md5StrBuff.append("0").append(
						Integer.toHexString(0xFF & byteArray[i]));
			else
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
		}
		return md5StrBuff.toString();
	}

	// Dispatches one frame on its first byte, and usually its second, then updates state, replies
	// or raises events; it always returns true. The text fields come from decoding the whole frame
	// as GBK, while binary chunk offsets are taken from the raw bytes. It runs on the receive
	// thread, and the lists it changes are also reached from callers' threads without any locking.
	public boolean ProcessData(byte[] Tmpbyte) {
		try {
			String tmpStr = new String(Tmpbyte, "GBK");
			UserProperty tempUser = new UserProperty();

			switch ((char) Tmpbyte[0]) {
			case 'L':
				// Drops the leading L; the sub-code switch still reads from the raw bytes.
				tmpStr = tmpStr.substring(1);
				switch ((char) Tmpbyte[1]) {
				case 'O':
					// A successful login starts a fresh friend list and then asks for it with UG;
					// the U frames that follow fill it.
					FriendList = new ArrayList<UserProperty>();

					// Example: the frame LOAlice|x leaves tmpStr as OAlice|x, so the nickname
					// becomes Alice.
					sMyNick = tmpStr.substring(1);
					sMyNick = sMyNick.split("\\|")[0];
					LoginFlag = true;
					SendCmd("UG");
					RaiseEvent(ehnetEvent.UserLogin, LoginState.LoginOk, null,
							sMyNick);
					break;
				case 'E':
					RaiseEvent(ehnetEvent.UserLogin, LoginState.LoginOtherError,
							null);
					break;
				case 'U':
					RaiseEvent(ehnetEvent.UserLogin, LoginState.LoginNoUser,
							null);
					break;
				case 'P':
					RaiseEvent(ehnetEvent.UserLogin, LoginState.LoginPwdError,
							null);
					break;
				default:
					break;
				}

				break;
			case 'R':
				// Login challenge: the answer is L, then the ID, then |, then the MD5 of the
				// stored ID/password hash followed by the full random text.
				sMyTempRnd = tmpStr.substring(1);
				SendCmd("L" + sMyID
						+ "|"
						+ getMD5Str(SMyPassword + sMyTempRnd.toString()));
				// Trimmed only after hashing, so the hash uses the whole value while SendPos sees
				// a shorter one. Example: R1234x hashes with 1234x but stores 1234.
				sMyTempRnd = sMyTempRnd.substring(0, (sMyTempRnd.length() - 1));
				break;
			// Peer command relayed by the server in the form *, friend ID, |, code and more
			// fields. The G and S codes are handled here, and every such frame is also passed on
			// as CommandArrival below.
			case '*':
				tmpStr = tmpStr.substring(1);
				String[] tmpMessage = tmpStr.split("\\|");
				String tmpFriendID = tmpMessage[0];
				switch (tmpMessage[1].charAt(0)) {
				case 'G':
					switch (tmpMessage[1].charAt(1)) {
					case 'R':
						RaiseEvent(ehnetEvent.RequestUserLoction, null, null);
						break;
					case 'S':
						RaiseEvent(ehnetEvent.RemoveUserLocation, null, null);
						break;
					default:
						break;
					}
					break;
				case 'S':
					switch (tmpMessage[1].charAt(1)) {
					case 'B':
						// SB announces an incoming stream. This side allocates a buffer of the
						// announced length, records it, and replies SO with its current length,
						// which is 0, to ask for the first chunk. A negative length is ignored.
						int tmpStreamLength = Integer.parseInt(tmpMessage[3]);
						if (tmpStreamLength < 0) {
							break;
						}
						// Advances the same counter that SendStream uses for outgoing IDs, even
						// though the incoming ID is taken from the frame.
						iStreamID++;
						myStreamObj = new StreamOBJ();
						myStreamObj.SendUserID = tmpMessage[0];
						myStreamObj.StreamID =tmpMessage[2];
						myStreamObj.Length=tmpStreamLength;
						myStreamObj.IsLocalOrOnline=false;
						myStreamObj.StreamData=new byte[myStreamObj.Length];
						RevStreamList.add(myStreamObj);
						
						// The event argument is the new entry's index in RevStreamList.
						RaiseEvent(ehnetEvent.StreamRevStart,null,null,(RevStreamList.size()-1));
						SendCmd("*"
								+ myStreamObj.SendUserID + "|SO|"
								+ myStreamObj.StreamID + "|"
								+ myStreamObj.CurrLength);
						break;
					case 'O':
						// SO is handled by the sender. The length the peer reports is not read;
						// the next chunk starts at this side's own CurrLength.
						myStreamObj = GetStreamOBJbySID(tmpMessage[2]);
						byte[] tmpStream;
						if ((myStreamObj.StreamData.length - myStreamObj.CurrLength) > 0) {

							// Sends at most StreamPocketLen bytes per SO. Example: 20000 bytes
							// with 8000-byte pockets go out as 8000, 8000 and 4000, each answered
							// by an SO, and the fourth SO finds nothing left and sends SE.
							if ((myStreamObj.StreamData.length - myStreamObj.CurrLength) >= StreamPocketLen) {
								tmpStream = new byte[StreamPocketLen];
								System.arraycopy(myStreamObj.StreamData,
										myStreamObj.CurrLength, tmpStream, 0,
										StreamPocketLen);
								SendCmd("*"
										+ myStreamObj.RevUserID + "|SC|"
										+ myStreamObj.StreamID + "|",
										tmpStream);
								myStreamObj.CurrLength = myStreamObj.CurrLength
										+ StreamPocketLen;
							} else {
								tmpStream = new byte[myStreamObj.StreamData.length
										- myStreamObj.CurrLength];
								System.arraycopy(
										myStreamObj.StreamData,
										myStreamObj.CurrLength,
										tmpStream,
										0,
										myStreamObj.StreamData.length
												- myStreamObj.CurrLength);
								SendCmd("*"
										+ myStreamObj.RevUserID + "|SC|"
										+ myStreamObj.StreamID + "|",
										tmpStream);
								myStreamObj.CurrLength = myStreamObj.CurrLength
										+ (myStreamObj.StreamData.length - myStreamObj.CurrLength);
							}
							SendStreamList.set(
									GetStreamIndexbySID(tmpMessage[2]),
									myStreamObj);
							// Progress is an integer percentage: 8000 of 20000 bytes gives 40.
							RaiseEvent(
									ehnetEvent.StreamSendProgress,
									null,
									null,
									myStreamObj.CurrLength * 100 / myStreamObj.StreamData.length);
						} else {
							// Everything has been sent, so the peer is told with SE. The index is
							// looked up before removal, so the event carries the position the
							// stream held.
							SendCmd("*"
									+ myStreamObj.RevUserID + "|SE|"
									+ myStreamObj.StreamID);
							RaiseEvent(
									ehnetEvent.StreamSendFinish,
									null,
									null,
									GetStreamIndexbySID(tmpMessage[2]));
							SendStreamList
									.remove(GetStreamIndexbySID(tmpMessage[2]));
						}
						break;
					case 'C':
						String tmpStreamID = tmpMessage[2];
						int tmpStreamIndex = GetStreamIndexbyUIDandSID(
								tmpFriendID, tmpStreamID);
						// 命令头长度："*" + 用户ID + "|SC|" + 流ID + "|"
						int tmpCmdLength = 1 + tmpFriendID.length() + 4
								+ tmpStreamID.length() + 1;
						// A chunk is taken only for a known stream, when it is non-empty and fits
						// in the space left; otherwise it is dropped and no SO is sent. The header
						// length counts characters, which equals bytes only while the IDs use
						// single-byte characters. Example: friend 12 and stream 3 give 1+2+4+1+1 =
						// 9, so an 8009-byte frame carries 8000 data bytes.
						if (tmpStreamIndex >= 0
								&& (Tmpbyte.length - tmpCmdLength) > 0
								&& (Tmpbyte.length - tmpCmdLength) <= RevStreamList
										.get(tmpStreamIndex).StreamData.length
										- RevStreamList.get(tmpStreamIndex).CurrLength) {
							myStreamObj = RevStreamList.get(tmpStreamIndex);
							System.arraycopy(Tmpbyte, tmpCmdLength,
									myStreamObj.StreamData,
									myStreamObj.CurrLength, Tmpbyte.length
											- tmpCmdLength);
							myStreamObj.CurrLength = myStreamObj.CurrLength
									+ (Tmpbyte.length - tmpCmdLength);
							// Acknowledges with the new total, which prompts the sender's next
							// chunk, so each chunk costs one round trip.
							SendCmd("*" + tmpFriendID + "|SO|"
									+ tmpStreamID + "|"
									+ myStreamObj.CurrLength);
							RaiseEvent(ehnetEvent.StreamRevProgress, null, null, tmpStreamIndex,
									myStreamObj.CurrLength * 100 / myStreamObj.StreamData.length);
						}
						
						break;
					case 'E':
						// Finishes an incoming stream: the event carries its MapViewIndex and its
						// list index, and the removal then shifts every later entry down by one.
						tmpStreamID = tmpMessage[2];
						tmpStreamIndex = GetStreamIndexbyUIDandSID(
								tmpFriendID, tmpStreamID);
						if (tmpStreamIndex < 0) {
							break;
						}
						
						RaiseEvent(ehnetEvent.StreamRevFinish, null, null, RevStreamList.get(tmpStreamIndex).MapViewIndex,String.valueOf(tmpStreamIndex));
						RevStreamList.remove(tmpStreamIndex);
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				// The limit of 3 keeps any | inside the payload intact: *12|XY|a|b yields 12, XY
				// and a|b. Stream chunks reach this point too, with their binary data decoded as
				// GBK text.
				String[] tmpCommand = tmpStr.split("\\|", 3);
				RaiseEvent(ehnetEvent.CommandArrival, null, null, tmpMessage[0],
						tmpMessage[1], tmpCommand.length > 2 ? tmpCommand[2] : "");
				break;
			case 'U':
				tmpStr = tmpStr.substring(1);
				switch ((char) Tmpbyte[1]) {
				// UE ends the friend list download, and the list is sorted online-first before the
				// completion event.
				case 'E':
					PaiXuFunction(FriendList);
					RaiseEvent(ehnetEvent.RefreshFriendListCompleted, null,
							null);
					break;
				case 'A':
					// Example: the frame UA12|Bob, after both substring calls, adds ID 12 with
					// nick Bob, indexed at the current list size.
					tmpStr = tmpStr.substring(1);
					tempUser.setUserID(tmpStr.split("\\|")[0]);
					tempUser.setUserNick(tmpStr.split("\\|")[1]);
					tempUser.setUserIndex(FriendList.size());
					FriendList.add(tempUser);
					break;
				case 'O':
					// Online notices are ignored while the list is empty; the optional second
					// field is the friend's IP.
					if (FriendList.size() > 0) {
						tmpStr = tmpStr.substring(1);
						tempUser = getUserPropertyByUserId(tmpStr.split("\\|")[0]);
						tempUser.setUserOnline(true);
						if (tmpStr.split("\\|").length > 1) {
							tempUser.setUserIP(tmpStr.split("\\|")[1]);
						}
						PaiXuFunction(FriendList);
						RaiseEvent(ehnetEvent.UserStateChange, null, tempUser);
					}
					break;
				case 'F':
					if (FriendList.size() > 0) {
						tmpStr = tmpStr.substring(1);
						tmpFriendID = tmpStr.split("\\|")[0];
						tempUser = getUserPropertyByUserId(tmpFriendID);
						tempUser.setUserOnline(false);
						// A friend going offline ends every file transfer with them: streams are
						// closed and records removed. The loops walk backwards so that removals do
						// not shift entries not yet visited, and no transfer event is raised for
						// them.
						for (int i = (SendFileList.size() - 1); i >= 0; i--) {
							if (SendFileList.get(i).RevUserID
									.equals(tmpFriendID)) {
								try {
									SendFileList.get(i).tmpFileInputStream
											.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
								SendFileList.remove(i);
							}
						}

						for (int i = (RevFileList.size() - 1); i >= 0; i--) {
							if (tmpFriendID
									.equals(RevFileList.get(i).SendUserID)) {
								try {
									if (RevFileList.get(i).tmpFileOutputStream != null) {
										RevFileList.get(i).tmpFileOutputStream
												.close();
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
								RevFileList.remove(i);
							}
						}
						PaiXuFunction(FriendList);
						RaiseEvent(ehnetEvent.UserStateChange, null, tempUser);
					}
					break;
				default:
					break;
				}
				break;
			case 'N':
				// Heartbeat reply: marks the outstanding N as answered.
				getNCmded = true;
				System.out.println("接收N");
				break;
			case 'M':
				tmpStr = tmpStr.substring(1);
				// The frame is M, then ID, |, time, | and text, and the limit of 3 keeps any |
				// inside the text. The local log entry is the nick, the time, a newline and the
				// text, and the event arguments are ID, text and time.
				tmpMessage = tmpStr.split("\\|", 3);
				getUserPropertyByUserId(tmpMessage[0]).userMessage
						.add((getUserPropertyByUserId(tmpMessage[0]).userNick
								+ " " + tmpMessage[1])
								+ "\n" + tmpMessage[2]);
				RaiseEvent(ehnetEvent.TextMessage, null, null,
						tmpMessage[0], tmpMessage[2], tmpMessage[1]);
				break;
			case 'D':
				// tmpStr is not trimmed in this case, so charAt(1) is the sub-code and
				// substring(2) strips both letters.
				switch (tmpStr.charAt(1)) {
				case 'T':
					RaiseEvent(ehnetEvent.GetUserTrackInDay, null, null,
							tmpStr.substring(2));
					break;
				case 'D':
					RaiseEvent(ehnetEvent.GetUserTrackInMonth, null, null,
							tmpStr.substring(2));
					break;
				default:
					break;
				}

				break;
			case '~':
				tmpStr = tmpStr.substring(1);
				tmpMessage = tmpStr.split("\\|");
				tmpFriendID = tmpMessage[0];
				// Track data is forwarded only when it has at least three fields; the event gets
				// the text without the leading ~.
				if (tmpMessage.length > 2)
					RaiseEvent(ehnetEvent.GetUserTrack, null, null, tmpStr);
				break;
			case 'G':
				RaiseEvent(ehnetEvent.GetUserLocation, null, null,
						tmpStr.substring(1));
				break;
			case 'F':
				tmpStr = tmpStr.substring(1);
				FileOBJ tmpfile = new FileOBJ();
				try {
					switch ((char) Tmpbyte[1]) {
					case 'C':
						// For FC the friend ID skips the sub-code letter. The file ID, though, is
						// the second field of tmpStr, whose first field still begins with C.
						tmpFriendID = tmpStr.substring(1).split("\\|")[0];
						String tmpFileID = tmpStr.split("\\|")[1];
						int tmpFileIndex = GetFileIndexbyFIDandID(tmpFriendID,
								tmpFileID);
						// 命令头长度："FC" + 用户ID + "|" + 文件ID + "|"
						Integer tmpCmdLength = 2 + tmpFriendID.length()
								+ 1 + tmpFileID.length() + 1;
						// Example: friend 12 and file 5 give 2+2+1+1+1 = 7, so a 30007-byte frame
						// holds 30000 data bytes.
						int DataLen = Tmpbyte.length - tmpCmdLength;

						// CurrLength is kept as a decimal string and is advanced before the write.
						// The FO reply tells the sender how many bytes this side now holds.
						RevFileList.get(tmpFileIndex).CurrLength = String
								.valueOf(Long
										.parseLong(RevFileList
												.get(tmpFileIndex).CurrLength)
										+ DataLen);
						if ((DataLen) > 0) {
							RevFileList.get(tmpFileIndex).tmpFileOutputStream
									.write(Tmpbyte, tmpCmdLength, DataLen);
							SendCmd("FO" + tmpFriendID + "|" + tmpFileID + "|"
									+ RevFileList.get(tmpFileIndex).CurrLength);
							RaiseEvent(ehnetEvent.FileRevProgress, null, null,
									String.valueOf(tmpFileIndex));
						}
						break;
					case 'B':
						// FB offer: in the fifth field the first letter marks a picture (P) or any
						// other file, and the rest is the modification date. Nothing is stored
						// until ConfimReciveFile, ConfimRecivePicture or RefuseReciveFile is
						// called.
						tmpfile.SendUserID = tmpStr.substring(1).split("\\|")[0];
						tmpfile.FileID = tmpStr.substring(1).split("\\|")[1];
						tmpfile.Filename = tmpStr.substring(1).split("\\|")[2];
						tmpfile.FileLength = tmpStr.substring(1).split("\\|")[3];
						tmpfile.FileModDate = tmpStr.substring(1).split("\\|")[4].substring(1);
						tmpfile.FileType = tmpStr.substring(1).split("\\|")[4].charAt(0) == 'P' ? FileType.PicFile : FileType.DataFile;
						RaiseEvent(ehnetEvent.ReceiveFileConfim, null, null,
								tmpfile);
						break;
					case 'R':
						tmpFileIndex = GetFileIndexbyFID(Integer
								.parseInt(tmpStr.split("\\|")[1]));
						// The event carries the record's index, receiver and name, read before the
						// input stream is closed.
						RaiseEvent(ehnetEvent.FileSendRefused, null, null,
								String.valueOf(tmpFileIndex),
								SendFileList.get(tmpFileIndex).RevUserID,
								SendFileList.get(tmpFileIndex).Filename);
						SendFileList.get(tmpFileIndex).tmpFileInputStream
								.close();
						break;
					case 'O':
						// On the first FO for a record the sender skips what the receiver already
						// holds, so an appended partial file resumes where it stopped; later FO
						// frames just trigger the next chunk. Example: FO5|50000 for file 5 skips
						// 50000 bytes and sends on from there.
						tmpfile = GetFileOBJbyFID(Integer.parseInt(tmpStr
								.substring(1).split("\\|")[0]));
						long CurRevLength = Long.parseLong(tmpStr
								.split("\\|")[1]);
						if (tmpfile.State == FileState.WaitConfim) {
							tmpfile.State = FileState.Sending;
							tmpfile.tmpFileInputStream.skip(CurRevLength);
							tmpfile.StartTime = System.currentTimeMillis();
							tmpfile.StartLength = CurRevLength;
						}
						if (tmpfile.tmpFileInputStream.available() > 0) {
							byte[] tmpFileBytes;
							// available() on the file stream gives the bytes still unread, so
							// chunks are 30000 bytes until the final partial one.
							if (tmpfile.tmpFileInputStream.available() >= 30000) {
								tmpFileBytes = new byte[30000];
								tmpfile.tmpFileInputStream.read(tmpFileBytes, 0,
										30000);
							} else {
								tmpFileBytes = new byte[tmpfile.tmpFileInputStream
										.available()];
								tmpfile.tmpFileInputStream.read(tmpFileBytes, 0,
										tmpfile.tmpFileInputStream.available());
							}
							SendCmd("FC" + tmpfile.RevUserID + "|"
									+ tmpfile.FileID + "|", tmpFileBytes);
							tmpFileIndex = GetFileIndexbyFID(Integer
									.parseInt(tmpStr.substring(1).split("\\|")[0]));
							RaiseEvent(ehnetEvent.FileSendProgress, null, null,
									String.valueOf(tmpFileIndex));
						} else {
							// Nothing is left, so the stream is closed, FE is sent and the record
							// removed. The receiver and name are saved first because the event is
							// raised after the removal.
							tmpfile.tmpFileInputStream.close();

							tmpFileIndex = GetFileIndexbyFID(Integer
									.parseInt(tmpStr.substring(1).split("\\|")[0]));
							SendCmd("FE" + tmpfile.RevUserID + "|"
									+ tmpfile.FileID);
							tmpFriendID = tmpfile.RevUserID;
							String tmpFilename = tmpfile.Filename;
							SendFileList.remove(tmpFileIndex);
							RaiseEvent(ehnetEvent.FileSendFinish, null, null,
									String.valueOf(tmpFileIndex), tmpFriendID,
									tmpFilename);
						}
						break;
					case 'E':
						// FE ends an incoming file: the output stream is closed and the record
						// removed, and the event carries the index the record held.
						tmpFriendID = tmpStr.substring(1).split("\\|")[0];
						tmpFileID = tmpStr.split("\\|")[1];
						tmpFileIndex = GetFileIndexbyFIDandID(tmpFriendID,
								tmpFileID);
						RevFileList.get(tmpFileIndex).tmpFileOutputStream
								.close();
						String tmpFilename = RevFileList.get(tmpFileIndex).Filename;
						RevFileList.remove(tmpFileIndex);
						RaiseEvent(ehnetEvent.FileRevFinish, null, null,
								String.valueOf(tmpFileIndex), tmpFriendID,
								tmpFilename);
						break;
					default:
						break;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return true;
	}

	// Finds the incoming record by sender and file ID together, because each sender numbers its
	// own files and IDs can repeat across friends. Returns -1 when nothing matches.
	private int GetFileIndexbyFIDandID(String tmpFriendID, String itmpFileID) {
		boolean tmpfind;
		for (int i = 0; i < RevFileList.size(); i++) {
			tmpfind = RevFileList.get(i).SendUserID.equals(tmpFriendID);
			if (RevFileList.get(i).FileID.equals(itmpFileID) & tmpfind) {
				return i;
			}
		}
		return -1;
	}

	// Calls whose extra arguments are all Strings, or that pass none, bind to this overload and
	// fill MyEventsOBJ.sArg. Any non-String argument, such as the boxed Integer indexes of stream
	// events, selects the Object overload, which fills oArg instead.
	void RaiseEvent(ehnetEvent eEvent, LoginState lLogstate,
			UserProperty uUserProperty, String... sArg) {
		MyEventsOBJ tmpEventsOBJ = new MyEventsOBJ();
		Message tmpMsg = localHandler.obtainMessage();
		tmpEventsOBJ.setEvent(eEvent, lLogstate, uUserProperty, sArg);
		tmpMsg.obj = tmpEventsOBJ;
		localHandler.sendMessage(tmpMsg);
	}

	// Object overload, which fills oArg. Each call takes a fresh Message from the handler and
	// posts it, so events queue in the order they are raised.
	public void RaiseEvent(ehnetEvent eEvent, LoginState lLogstate,
			UserProperty uUserProperty, Object... sArg) {
		MyEventsOBJ tmpEventsOBJ = new MyEventsOBJ();
		Message tmpMsg = localHandler.obtainMessage();
		tmpEventsOBJ.setEvent(eEvent, lLogstate, uUserProperty, sArg);
		tmpMsg.obj = tmpEventsOBJ;
		localHandler.sendMessage(tmpMsg);
	}

	// Turns the string's GBK bytes into ISO-8859-1 chars, one char per byte. Returns null if
	// either encoding is unsupported.
	String ISO8859(String inputStr) {
		String tmpStr = null;
		try {
			tmpStr = new String(inputStr.getBytes("GBK"), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return tmpStr;
	}

	// Encodes outgoing command text; every SendCmd overload builds its frame from these bytes.
	byte[] GB2312(String inputStr) {
		byte[] tmpbytes = null;
		try {
			tmpbytes = inputStr.getBytes("GB2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return tmpbytes;
	}

	// Owns one connection: it connects, opens the streams and then reads frames until an IO error.
	// It then closes everything and, unless the shutdown came from close, calls close(false)
	// itself.
	class TCPClientThread extends Thread {
		public void run() {
			ConnectServer();
			try {
				// If nothing at all arrives for 60 seconds the read throws, and the loop treats
				// that like any other IO error.
				mytcpClient.setSoTimeout(60 * 1000);
				TCPInStream = mytcpClient.getInputStream();
				TCPOutStream = mytcpClient.getOutputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
			myDataOutStream = new DataOutputStream(TCPOutStream);
			int LenHight;
			int LenLow;
			int LenBytes;
			int RevicedCmdLength;
			int ReadLength;
			CommError = false;
			do {
				RevicedCmdLength = 0;
				try {
					// 每条命令前两个字节为长度（低位在前）
					LenLow = TCPInStream.read();
					LenHight = TCPInStream.read();

					// Example: the bytes 0x10 and 0x02 give 16 + 2*256 = 528 bytes to read.
					LenBytes = LenLow + LenHight * 256;
					if ((LenLow != -1) & (LenHight != -1)) {
						byte[] cmdbytes = new byte[LenBytes];
						// read can return fewer bytes than asked for, so this loops until the
						// whole frame is in; end of stream in mid-frame counts as a drop.
						do {
							ReadLength = TCPInStream.read(cmdbytes,
									RevicedCmdLength, LenBytes
											- RevicedCmdLength);
							if (ReadLength == -1)
								throw new EOFException();
							RevicedCmdLength += ReadLength;
						} while (RevicedCmdLength < LenBytes);
						// Each frame is handled on this thread, so a slow handler delays the next
						// read.
						ProcessData(cmdbytes);
					} else
						// 流已结束：服务器关闭了连接，按连接断开处理
						throw new EOFException();
				} catch (IOException e) {
					// Any IO failure ends the loop; NetError is raised only if the shutdown did
					// not come from close.
					CommError = true;
					if (closing == false)
						RaiseEvent(ehnetEvent.NetError, null, null);
					e.printStackTrace();
				}
			} while (CommError == false);
			try {
				s.close();
				mytcpClient.close();
				TCPInStream.close();
				TCPOutStream.close();
				myDataOutStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// On an unrequested drop, close(false) clears the transfer lists and keeps the timer.
			// closing is then cleared on both paths, so the next session reports errors again.
			if (closing == false) {
				close(false);
				closing = false;
			} else {
				closing = false;
			}
		}
	}

	// Created by the receive thread once connected. A send before that hits a null stream, and the
	// broad catch in SendCmd turns this into a NetError event.
	DataOutputStream myDataOutStream;

	// Builds the frame from the text: two length bytes, low byte first, then the GB2312 bytes, and
	// also resets the heartbeat countdown. Example: UG becomes 0x02, 0x00, U, G. Only the low 16
	// bits of the length are sent.
	private void SendCmd(String cmdStr) {
		iTimeout = 0;
		byte[] cmdbytes = GB2312(cmdStr);
		byte[] bytesSend = new byte[cmdbytes.length + 2];
		bytesSend[0] = (byte) (cmdbytes.length & 0xFF);
		bytesSend[1] = (byte) ((cmdbytes.length >> 8) & 0xFF);
		System.arraycopy(GB2312(cmdStr), 0, bytesSend, 2, cmdbytes.length);
		try {
			// A write failure raises NetError and is not rethrown, so the caller never sees it.
			myDataOutStream.write(bytesSend);
		} catch (Exception e) {
			RaiseEvent(ehnetEvent.NetError, null, null);
		}
	}

	// Joins two arrays into a new one. When one side is null the other array is returned itself,
	// not a copy, and two nulls give null.
	public byte[] MergeBytes(byte[] srcbytes, byte[] mergebytes) {
		byte[] tmpbytes;
		if (srcbytes == null && mergebytes == null) {
			tmpbytes = null;
		} else if (srcbytes == null) {
			tmpbytes = mergebytes;
		} else if (mergebytes == null) {
			tmpbytes = srcbytes;
		} else {
			tmpbytes = new byte[srcbytes.length + mergebytes.length];
			System.arraycopy(srcbytes, 0, tmpbytes, 0, srcbytes.length);
			System.arraycopy(mergebytes, 0, tmpbytes, srcbytes.length,
					mergebytes.length);
		}
		return tmpbytes;
	}

	// Appends MergeLength bytes taken from mergebytes at MergeOffset. A null srcbytes yields just
	// that slice copied, and a null mergebytes returns srcbytes itself.
	public byte[] MergeBytes(byte[] srcbytes, byte[] mergebytes,
			int MergeOffset, int MergeLength) {
		byte[] tmpbytes;
		if (srcbytes == null && mergebytes == null) {
			tmpbytes = null;
		} else if (srcbytes == null) {
			tmpbytes = new byte[MergeLength];
			System.arraycopy(mergebytes, MergeOffset, tmpbytes, 0, MergeLength);
		} else if (mergebytes == null) {
			tmpbytes = srcbytes;
		} else {
			tmpbytes = new byte[srcbytes.length + MergeLength];
			System.arraycopy(srcbytes, 0, tmpbytes, 0, srcbytes.length);
			System.arraycopy(mergebytes, MergeOffset, tmpbytes,
					srcbytes.length, MergeLength);
		}
		return tmpbytes;
	}

	// Joins a slice of each array. A null mergebytes returns the whole srcbytes, ignoring
	// srcOffset and srcLength.
	public byte[] MergeBytes(byte[] srcbytes, int srcOffset, int srcLength,
			byte[] mergebytes, int MergeOffset, int MergeLength) {
		byte[] tmpbytes;
		if (srcbytes == null && mergebytes == null) {
			tmpbytes = null;
		} else if (srcbytes == null) {
			tmpbytes = new byte[MergeLength];
			System.arraycopy(mergebytes, MergeOffset, tmpbytes, 0, MergeLength);
		} else if (mergebytes == null) {
			tmpbytes = srcbytes;
		} else {
			tmpbytes = new byte[srcLength + MergeLength];
			System.arraycopy(srcbytes, srcOffset, tmpbytes, 0, srcLength);
			System.arraycopy(mergebytes, MergeOffset, tmpbytes, srcLength,
					MergeLength);
		}
		return tmpbytes;
	}

	// Sends the text and the raw bytes as a single frame whose length covers both. Example:
	// FC12|5| (7 bytes) plus a 30000-byte chunk gives 30007, sent as 0x37 then 0x75.
	public void SendCmd(String cmdStr, byte[] bAddbytes) {
		iTimeout = 0;
		byte[] cmdbytes = GB2312(cmdStr);
		byte[] bytesSend;
		bytesSend = new byte[cmdbytes.length + bAddbytes.length + 2];
		int allLength = cmdbytes.length + bAddbytes.length;

		bytesSend[0] = (byte) (allLength & 0xFF);
		bytesSend[1] = (byte) (allLength >> 8 & 0xFF);
		System.arraycopy(cmdbytes, 0, bytesSend, 2, cmdbytes.length);
		System.arraycopy(bAddbytes, 0, bytesSend, cmdbytes.length + 2,
				bAddbytes.length);

		try {
			myDataOutStream.write(bytesSend);
		} catch (Exception e) {
			RaiseEvent(ehnetEvent.NetError, null, null);
		}
	}

	// Same framing as the previous overload, but only size bytes starting at offset are appended.
	private void SendCmd(String cmdStr, byte[] bAddbytes, int offset, int size) {
		iTimeout = 0;
		byte[] cmdbytes = GB2312(cmdStr);
		byte[] bytesSend;
		int allLength = cmdbytes.length + size;
		bytesSend = new byte[allLength + 2];
		bytesSend[0] = (byte) (allLength & 0xFF);
		bytesSend[1] = (byte) (allLength >> 8 & 0xFF);
		System.arraycopy(cmdbytes, 0, bytesSend, 2, cmdbytes.length);
		System.arraycopy(bAddbytes, offset, bytesSend, cmdbytes.length + 2,
				size);

		try {
			myDataOutStream.write(bytesSend);
		} catch (Exception e) {
			RaiseEvent(ehnetEvent.NetError, null, null);
		}
	}

	// Queues the same byte array for each comma-separated friend under a new stream ID and
	// announces it with SB. Data moves only as SO frames come back through ProcessData. The array
	// is stored, not copied, so changing it before the transfer ends changes what is sent.
	public void SendStream(String friendIDs,byte[] mydata){
		String[] myfriend = friendIDs.split("\\,");
		for(int i=0;i<myfriend.length;i++){
			// The counter starts at -1, so with no earlier streams the first ID is 0.
			iStreamID++;
			StreamOBJ myStreamObj = new StreamOBJ();
			myStreamObj.StreamID = String.valueOf(iStreamID);
			myStreamObj.StreamData = mydata;
			myStreamObj.RevUserID = myfriend[i];
			SendStreamList.add(myStreamObj);
			SendCmd("*"
					+ myfriend[i] + "|SB|"
					+ myStreamObj.StreamID + "|"
					+ myStreamObj.StreamData.length);
		}
	}
	
	// ********************************位置信息上传**************************
	public void SendPos(double GPS_GGA_Longitude, double GPS_GGA_Latitude,
			double GPS_RMC_Speed, double GPS_RMC_Track) {
		// Stores the position as strings, then packs a 20-byte datagram. It holds G, the numeric
		// user ID in four bytes low first, one byte of the login random value, longitude and
		// latitude scaled by 1000000 and rounded, speed, track, and the fixed bytes 1, 0, 0. sMyID
		// and sMyTempRnd are parsed as integers, so this works only after login.
		MyLatitude = String.valueOf(GPS_GGA_Latitude);
		MyLongitude = String.valueOf(GPS_GGA_Longitude);
		MySpeed = String.valueOf(GPS_RMC_Speed);
		Mybearing = String.valueOf(GPS_RMC_Track);

		byte[] GPSbytes = new byte[20];
		GPSbytes[0] = (byte) 'G';
		// Each byte is (value & mask) / 256^k; the top mask is 0x7F, so bit 31 is dropped.
		GPSbytes[1] = (byte) (Integer.parseInt(sMyID) & 0xFF);
		GPSbytes[2] = (byte) ((Integer.parseInt(sMyID) & 0xFF00) / 256);
		GPSbytes[3] = (byte) ((Integer.parseInt(sMyID) & 0xFF0000) / 65536);
		GPSbytes[4] = (byte) ((Integer.parseInt(sMyID) & 0x7F000000) / 16777216);
		GPSbytes[5] = (byte) (Integer.parseInt(sMyTempRnd) % 256);
		// Example: longitude 116.397128 becomes 116397128 after scaling and the +0.5 rounding, and
		// is written as four bytes, low byte first.
		GPSbytes[6] = (byte) (((int) (GPS_GGA_Longitude * 1000000 + 0.5)) & 0xFF);
		GPSbytes[7] = (byte) ((((int) (GPS_GGA_Longitude * 1000000 + 0.5)) & 0xFF00) / 256);
		GPSbytes[8] = (byte) ((((int) (GPS_GGA_Longitude * 1000000 + 0.5)) & 0xFF0000) / 65536);
		GPSbytes[9] = (byte) ((((int) (GPS_GGA_Longitude * 1000000 + 0.5)) & 0x7F000000) / 16777216);
		GPSbytes[10] = (byte) (((int) (GPS_GGA_Latitude * 1000000 + 0.5)) & 0xFF);
		GPSbytes[11] = (byte) ((((int) (GPS_GGA_Latitude * 1000000 + 0.5)) & 0xFF00) / 256);
		GPSbytes[12] = (byte) ((((int) (GPS_GGA_Latitude * 1000000 + 0.5)) & 0xFF0000) / 65536);
		GPSbytes[13] = (byte) ((((int) (GPS_GGA_Latitude * 1000000 + 0.5)) & 0x7F000000) / 16777216);
		// Speed is rounded into a single byte and capped: a speed of 300 sends 0xff.
		if (((int) GPS_RMC_Speed) > 0xff)
			GPSbytes[14] = (byte) 0xff;
		else
			GPSbytes[14] = (byte) (0.5 + GPS_RMC_Speed);
		// Track is rounded and split into a low and a high byte: 300.2 gives 300, sent as 44 and
		// 1.
		GPSbytes[15] = (byte) ((0.5 + GPS_RMC_Track) % 256);
		GPSbytes[16] = (byte) ((0.5 + GPS_RMC_Track) / 256);
		GPSbytes[17] = (byte) 0x01;
		GPSbytes[18] = (byte) 0x00;
		GPSbytes[19] = (byte) 0x00;
		DatagramPacket p = new DatagramPacket(GPSbytes, GPSbytes.length,
				udpServerHost, udp_port);
		/* 向服务器端发送数据报 */
		try {
			// Sends on the calling thread; IO failures are only printed.
			s.send(p);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// ********************************文本消息************************************
	public void SendTextMsg(String UserID, String msg) {
		// Logs the message locally for each comma-separated recipient, then sends a single M
		// command carrying the whole list. Every ID must already be in FriendList, because the
		// lookup result is used directly.
		String[] tmpStr = UserID.split(",");
		for (int i = 0; i < tmpStr.length; i++) {
			getUserPropertyByUserId(tmpStr[i]).userMessage.add("\ufffd?" + sDateFormat.format(new Date())
					+ "\n" + msg);
		}
		SendCmd("M" + UserID + "|" + msg);
	}

	// *******************************************命令消息********************************
	public void SendCMDMsg(String UserID, String msg) {
		// Sends a free-form peer command. The receiving client always raises CommandArrival, and
		// the codes GR, GS and S-prefixed ones also run the handling in ProcessData.
		SendCmd("*" + UserID + "|" + msg);
	}

	public boolean isLogin() {
		return LoginFlag;
	}

	// ********************************文件发送************************************
	public List<FileOBJ> SendFileList;

	// Incoming transfers the user accepted: entries are added by the confirm methods and removed
	// on FE or when the sender goes offline. Like SendFileList it is replaced by start and set to
	// null by close, and the indexes in file events refer to positions in these lists.
	public List<FileOBJ> RevFileList;

	// Outgoing file ID counter. It is incremented before use, so the first file gets 1, and start
	// does not reset it.
	int iFileID;

	// Scratch reference shared by the stream cases in ProcessData.
	StreamOBJ myStreamObj;
	
	// Outgoing streams, matched by the ID this side assigned; entries are removed once SE is sent.
	List<StreamOBJ> SendStreamList = new ArrayList<UserClass.StreamOBJ>();
	
	// Incoming streams, added on SB and removed on SE.
	public List<StreamOBJ> RevStreamList = new ArrayList<UserClass.StreamOBJ>();
	
	int iStreamID = -1;
	
	// Largest chunk sent in reply to one SO frame.
	int StreamPocketLen=8000;
	
	// Offers each file to one friend. It opens the file, records it as WaitConfim, sends FB with
	// ID, name, length and an F-tagged date, and raises StartSendFile with the new index. Files
	// that cannot be opened are skipped with no event, and data flows only after the peer's first
	// FO.
	public void SendFile(String FriendID, String[] sFilenames) {
		for (String tmpFilename : sFilenames) {
			FileOBJ tmpFileObj = new FileOBJ();
			// The ID is taken before the open can fail, so a skipped file still uses up a number.
			iFileID++;
			File tmpFile = new File(tmpFilename);
			tmpFileObj.FileID = String.valueOf(iFileID);
			tmpFileObj.Filename = tmpFile.getName();
			tmpFileObj.FilePath = tmpFile.getPath();
			tmpFileObj.FileLength = Long.toString(tmpFile.length());
			tmpFileObj.FileModDate = sDateFormat.format(new Date(tmpFile
					.lastModified()));
			tmpFileObj.RevUserID = FriendID;
			tmpFileObj.State = FileState.WaitConfim;

			try {
				tmpFileObj.tmpFileInputStream = new FileInputStream(tmpFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				continue;
			}
			SendFileList.add(tmpFileObj);

			SendCmd("FB" + FriendID + "|" + tmpFileObj.FileID + "|"
					+ tmpFileObj.Filename + "|" + tmpFileObj.FileLength + "|F"
					+ tmpFileObj.FileModDate);
			RaiseEvent(ehnetEvent.StartSendFile, null, null,
					String.valueOf((SendFileList.size() - 1)), "F");
		}
	}

	// Single-file form of SendFile; if the file cannot be opened it returns with no command and no
	// event.
	public void SendFile(String FriendID, String sFilename) {
		FileOBJ tmpFileObj = new FileOBJ();
		iFileID++;
		File tmpFile = new File(sFilename);
		tmpFileObj.FileID = String.valueOf(iFileID);
		tmpFileObj.Filename = tmpFile.getName();
		tmpFileObj.FilePath = tmpFile.getPath();
		tmpFileObj.FileLength = Long.toString(tmpFile.length());
		tmpFileObj.FileModDate = sDateFormat.format(new Date(tmpFile
				.lastModified()));
		tmpFileObj.RevUserID = FriendID;
		tmpFileObj.State = FileState.WaitConfim;

		try {
			tmpFileObj.tmpFileInputStream = new FileInputStream(tmpFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		SendFileList.add(tmpFileObj);

		SendCmd("FB" + FriendID + "|" + tmpFileObj.FileID + "|"
				+ tmpFileObj.Filename + "|" + tmpFileObj.FileLength + "|F"
				+ tmpFileObj.FileModDate);
		RaiseEvent(ehnetEvent.StartSendFile, null, null,
				String.valueOf((SendFileList.size() - 1)), "F");
	}

	// Same steps as SendFile, but the date is tagged with P, which the receiver's FB handling maps
	// to PicFile.
	public void SendPicture(String FriendID, String sFilename) {
		FileOBJ tmpFileObj = new FileOBJ();
		iFileID++;
		File tmpFile = new File(sFilename);
		tmpFileObj.FileID = String.valueOf(iFileID);
		tmpFileObj.Filename = tmpFile.getName();
		tmpFileObj.FilePath = tmpFile.getPath();
		tmpFileObj.FileLength = Long.toString(tmpFile.length());
		tmpFileObj.FileModDate = sDateFormat.format(new Date(tmpFile
				.lastModified()));
		tmpFileObj.RevUserID = FriendID;
		tmpFileObj.State = FileState.WaitConfim;

		try {
			tmpFileObj.tmpFileInputStream = new FileInputStream(tmpFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		SendFileList.add(tmpFileObj);

		SendCmd("FB" + FriendID + "|" + tmpFileObj.FileID + "|"
				+ tmpFileObj.Filename + "|" + tmpFileObj.FileLength + "|P"
				+ tmpFileObj.FileModDate);
		RaiseEvent(ehnetEvent.StartSendFile, null, null,
				String.valueOf((SendFileList.size() - 1)), "P");
	}

	public void SendPicture(String FriendID, int FriendListItemIndex,
			String[] sFilenames) {
		// Picture form of the multi-file SendFile: each file that opens is recorded, offered with
		// a P tag and reported with StartSendFile.
		for (String tmpFilename : sFilenames) {
			FileOBJ tmpFileObj = new FileOBJ();
			iFileID++;
			File tmpFile = new File(tmpFilename);
			tmpFileObj.FileID = String.valueOf(iFileID);
			tmpFileObj.Filename = tmpFile.getName();
			tmpFileObj.FilePath = tmpFile.getPath();
			tmpFileObj.FileLength = Long.toString(tmpFile.length());
			tmpFileObj.FileModDate = sDateFormat.format(new Date(tmpFile
					.lastModified()));
			tmpFileObj.RevUserID = FriendID;
			tmpFileObj.State = FileState.WaitConfim;

			try {
				tmpFileObj.tmpFileInputStream = new FileInputStream(tmpFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				continue;
			}
			SendFileList.add(tmpFileObj);

			SendCmd("FB" + FriendID + "|" + tmpFileObj.FileID + "|"
					+ tmpFileObj.Filename + "|" + tmpFileObj.FileLength + "|P"
					+ tmpFileObj.FileModDate);
			RaiseEvent(ehnetEvent.StartSendFile, null, null,
					String.valueOf((SendFileList.size() - 1)), "P");
		}
	}

	// Accepts an offer by opening the target in append mode and reporting its current size with
	// FO, so an existing partial file resumes from its end. Example: a 50000-byte file already on
	// disk makes the sender skip 50000 bytes. If the file cannot be opened, nothing is recorded or
	// sent.
	public void ConfimReciveFile(FileOBJ foFileOBJ, boolean ConfimFile,
			String Writefilename) {
		File wfile = new File(Writefilename);
		try {
			foFileOBJ.tmpFileOutputStream = new FileOutputStream(wfile, true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		foFileOBJ.CurrLength = String.valueOf(wfile.length());
		foFileOBJ.StartTime = System.currentTimeMillis();
		foFileOBJ.StartLength = wfile.length();
		RevFileList.add(foFileOBJ);
		RaiseEvent(ehnetEvent.StartRevFile, null, null,
				Integer.valueOf(RevFileList.size() - 1));
		SendCmd("FO" + foFileOBJ.SendUserID + "|" + foFileOBJ.FileID + "|"
				+ foFileOBJ.CurrLength);
	}

	// Same steps as ConfimReciveFile, for picture offers.
	public void ConfimRecivePicture(FileOBJ foFileOBJ, boolean ConfimFile,
			String Writefilename) {
		File wfile = new File(Writefilename);
		try {
			foFileOBJ.tmpFileOutputStream = new FileOutputStream(wfile, true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		foFileOBJ.CurrLength = String.valueOf(wfile.length());
		foFileOBJ.StartTime = System.currentTimeMillis();
		foFileOBJ.StartLength = wfile.length();
		RevFileList.add(foFileOBJ);
		RaiseEvent(ehnetEvent.StartRevFile, null, null,
				Integer.valueOf(RevFileList.size() - 1));
		SendCmd("FO" + foFileOBJ.SendUserID + "|" + foFileOBJ.FileID + "|"
				+ foFileOBJ.CurrLength);
	}

	// Declines an offer by sending FR; no record was created on this side, so nothing needs
	// removing.
	public void RefuseReciveFile(FileOBJ foFileOBJ) {
		SendCmd("FR" + foFileOBJ.SendUserID + "|" + foFileOBJ.FileID);
	}

	// *************************文件类
	public static class FileOBJ {
		public String FileID;
		public String Filename;
		public String FilePath;
		public String FileModDate;
		/**
		 * Bytes received so far, as a decimal string; set on confirm and advanced by each FC
		 * frame.
		 */
		public String CurrLength;
		public String FileLength;
		public String SendUserID;
		public String RevUserID;
		public FileType FileType;
		public FileState State;
		/**
		 * Open from the offer until FR, the end of sending, or the receiver going offline.
		 */
		public FileInputStream tmpFileInputStream;
		public FileOutputStream tmpFileOutputStream;
		/**
		 * Set when a transfer starts, on confirm or at the first FO, together with the byte count
		 * present at that moment.
		 */
		public long StartTime;
		public long StartLength = 0;
	}

	// Only DataFile and PicFile are assigned in this class, from the F or P tag.
	public enum FileType {
		DataFile, PicFile, VideoFile
	}

	// Only WaitConfim and Sending are assigned in this class; the first FO moves a record from one
	// to the other.
	public enum FileState {
		WaitConfim, StartSend, Sending, reSend, SendError, Completed, LoginOtherError, StartReveice, Receiving, ReReceiving, ReceiveError
	}

	// Searches outgoing records only, parsing each stored FileID for the comparison; returns null
	// when nothing matches.
	public FileOBJ GetFileOBJbyFID(int itmpFileID) {
		for (int i = 0; i < SendFileList.size(); i++) {
			if (Integer.parseInt(SendFileList.get(i).FileID) == itmpFileID)
				return SendFileList.get(i);
		}
		return null;
	}

	public int GetFileIndexbyFID(int itmpFileID) {
		for (int i = 0; i < SendFileList.size(); i++) {
			if (Integer.parseInt(SendFileList.get(i).FileID) == itmpFileID)
				return i;
		}
		return -1;
	}

	// Outgoing streams are matched by ID alone, because this side assigned those IDs.
	private StreamOBJ GetStreamOBJbySID(String itmpStreamID) {
		for (int i = 0; i < SendStreamList.size(); i++) {
			if (SendStreamList.get(i).StreamID.equals(itmpStreamID))
				return SendStreamList.get(i);
		}
		return null;
	}
	
	private int GetStreamIndexbySID(String itmpStreamID) {
		for (int i = 0; i < SendStreamList.size(); i++) {
			if (SendStreamList.get(i).StreamID.equals(itmpStreamID))
				return i;
		}
		return -1;
	}
	
	// Incoming streams are matched by sender and ID together, because different senders can reuse
	// the same stream ID.
	private int GetStreamIndexbyUIDandSID(String tmpFriendID, String itmpStreamID) {
		for (int i = 0; i < RevStreamList.size(); i++) {
			if (RevStreamList.get(i).SendUserID.equals(tmpFriendID)&&RevStreamList.get(i).StreamID.equals(itmpStreamID))
				return i;
		}
		return -1;
	}
	
	// *******************************************位置信息*****************************
	public void StartGetLocation(String FriendID) {
		// GG and GE go to the server directly, unlike RequestUserLocation, which wraps GR inside a
		// peer command.
		SendCmd("GG" + FriendID);
	}

	public void StopGetLocation(String FriendID) {
		SendCmd("GE" + FriendID);
	}

	public void RequestUserLocation(String FriendID) {
		// On GR the receiving client raises RequestUserLoction, and on GS it raises
		// RemoveUserLocation.
		SendCmd("*" + FriendID + "|GR");
	}

	public void StopUserLocation(String FriendID) {
		SendCmd("*" + FriendID + "|GS");
	}

	public void GetTrack(String FriendID, String sDateTime) {
		// Frames that come back beginning with ~ raise GetUserTrack when they have at least three
		// fields.
		SendCmd("~" + FriendID + "|" + sDateTime);
	}

	// Linear search by ID that returns null when no friend matches. FriendList must already exist,
	// which it does only after the login reply.
	public UserProperty getUserPropertyByUserId(String FriendId) {
		for (UserProperty user : FriendList)
			if (user.userID.equals(FriendId)) {
				return user;
			}

		return null;
	}

	// Returns the first friend with this exact nickname, so with duplicate nicknames later ones
	// are never found.
	public UserProperty getUserPropertyByUserName(String FriendName) {
		for (UserProperty user : FriendList)
			if (user.userNick.equals(FriendName)) {
				return user;
			}

		return null;
	}

	// Reorders the list in place: online friends first, then offline, each group sorted by
	// nickname with the China-locale collator, and userIndex is then renumbered to match.
	// Collections.sort is stable, so equal nicknames keep their relative order.
	public void PaiXuFunction(List<UserProperty> inList) {
		AlphabetComparator cfc = new AlphabetComparator();
		List<UserProperty> listOnline = new ArrayList<UserProperty>();
		List<UserProperty> listOutline = new ArrayList<UserProperty>();
		for (int i = 0; i < inList.size(); i++) {
			if (inList.get(i).userOnline == true) {
				listOnline.add(inList.get(i));
			} else {
				listOutline.add(inList.get(i));
			}
		}
		// 对联系人进行排序
		Collections.sort(listOnline, cfc);
		Collections.sort(listOutline, cfc);
		// Clearing and refilling keeps the same list object, so anything holding FriendList sees
		// the new order.
		inList.clear();
		inList.addAll(listOnline);
		inList.addAll(listOutline);
		for (int i = 0; i < inList.size(); i++)
			inList.get(i).setUserIndex(i);
	}

	// **********************************设置接口*********************************************************
	public void SetLoginListener(ElralioListener.LoginListener loginListener) {
		LoginListener = loginListener;
	}

	public void SetUserStateListener(ElralioListener.UserStateListener userStateListener) {
		UserStateListener = userStateListener;
	}

	public void SetMessageListener(ElralioListener.MessageListener messageListener) {
		MessageListener = messageListener;
	}

	public void SetFileTranslateListener(ElralioListener.FileTranslateListener fileTranslateListener) {
		FileTranslateListener = fileTranslateListener;
	}

	public void SetLocationListener(ElralioListener.LocationListener locationListener) {
		LocationListener = locationListener;
	}

	public void SetStreamTranslateListener(ElralioListener.StreamTranslateListener streamTranslateListener) {
		StreamTranslateListener = streamTranslateListener;
	}

	// Orders nicknames with a China-locale collator instead of by char codes. Comparing the keys'
	// source strings with the collator gives the same result as comparing the nicknames directly.
	public class AlphabetComparator implements Comparator<UserProperty> {
		private RuleBasedCollator collator;

		public AlphabetComparator() {
			collator = (RuleBasedCollator) Collator.getInstance(Locale.CHINA);
		}

		public int compare(UserProperty lhs, UserProperty rhs) {
			CollationKey c1 = collator.getCollationKey(lhs.userNick);
			CollationKey c2 = collator.getCollationKey(rhs.userNick);
			return collator.compare(c1.getSourceString(),
					c2.getSourceString());
		}
	}

	// Friend entry whose setters are private, so only UserClass changes it; userMessage collects
	// display strings for incoming and outgoing messages.
	public static class UserProperty {
		String userID;
		String userNick;
		String userIP;
		int userIndex;
		boolean userOnline;
		List<String> userMessage = new ArrayList<String>();
		int unreadNumber = 0;

		public String getUserID() {
			return userID;
		}

		private void setUserID(String userID) {
			this.userID = userID;
		}

		public String getUserNick() {
			return userNick;
		}

		private void setUserNick(String userNick) {
			this.userNick = userNick;
		}

		public String getUserIP() {
			return userIP;
		}

		private void setUserIP(String userIP) {
			this.userIP = userIP;
		}

		public int getUserIndex() {
			return userIndex;
		}

		private void setUserIndex(int userIndex) {
			this.userIndex = userIndex;
		}

		public boolean isUserOnline() {
			return userOnline;
		}

		private void setUserOnline(boolean bUserOnline) {
			userOnline = bUserOnline;
		}
	}

	// **************************事件
	public enum ehnetEvent {
		/**
		 * Extra arguments vary by kind: stream events carry boxed Integer indexes in oArg, and
		 * most other kinds carry Strings in sArg.
		 */
		UserLogin, CommandArrival, TextMessage, UserStateChange, RefreshFriendListCompleted, FileSendProgress, FileRevProgress, FileSendFinish, FileRevFinish, ReceiveFileConfim, FileSendRefused, StartSendFile, StartRevFile, GetUserLocation, RequestUserLoction, RemoveUserLocation, NetError, TaskMessage, GetUserTrack, GetUserTrackInMonth, GetUserTrackInDay,StreamSendStart,StreamRevStart, StreamSendProgress,StreamSendFinish,StreamRevProgress,StreamRevFinish
	};

	public enum LoginState {
		/**
		 * LoginDropped comes from the heartbeat; the other states come from L frames.
		 */
		LoginNoUser, LoginOk, LoginPwdError, LoginOtherError, LoginDropped
	};

	// Only one of sArg and oArg is filled, depending on which RaiseEvent overload was bound; the
	// other stays null.
	public static class MyEventsOBJ {
		ehnetEvent ehEvent;
		LoginState userLoginState;
		String[] sArg;
		Object[] oArg;
		UserProperty tUserProperty;

		private void setEvent(ehnetEvent myEvent, LoginState myLoginState,
				UserProperty tmpUserProperty, String... m) {
			this.ehEvent = myEvent;
			this.userLoginState = myLoginState;
			this.tUserProperty = tmpUserProperty;
			this.sArg = m;
		}

		private void setEvent(ehnetEvent myEvent, LoginState myLoginState,
				UserProperty tmpUserProperty, Object... m) {
			this.ehEvent = myEvent;
			this.userLoginState = myLoginState;
			this.tUserProperty = tmpUserProperty;
			this.oArg = m;
		}

	}
	
	// For incoming streams Length and StreamData are sized from the SB frame and CurrLength counts
	// bytes received. For outgoing streams StreamData is the caller's own array and CurrLength
	// counts bytes sent.
	public static class StreamOBJ{
		public int DataType =0;
		String StreamID;
		int Length;
		String SendUserID;
		String RevUserID;
		public byte[] StreamData;
		public int CurrLength=0;
		public int MapViewIndex;
		public boolean IsLocalOrOnline;
		
		public int iDataType;
		public int CurrPos=0;
		public String StrLineName;
		public int LineDataLength;
		public int PolygonDataLength;
		int[] iPointData;
		public int iGridID;
		public int iInnerID;
		public int iRegionID;
		public int iPointCount;
	}
}
