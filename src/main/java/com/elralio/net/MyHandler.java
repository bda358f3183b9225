/*
 * Turns events that UserClass posts as Message objects into calls on UserClass's registered
 * listeners, on the thread that owns this handler's Looper. Each message carries a MyEventsOBJ
 * whose event kind selects a branch. String arguments travel in sArg and typed values in oArg. The
 * file-progress branches also compute a percentage and speed from the shared send and receive file
 * lists before calling back. An event whose listener field is null is dropped without any error.
 */
package com.elralio.net;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;

public class MyHandler extends Handler {
	String[] tmpFileStr=null;
	UserClass mynet;
	/**
	 * The UserClass is kept rather than its listeners, so listeners assigned or replaced after
	 * construction are read fresh at each message.
	 */
	public MyHandler(UserClass service)
	{
		mynet=service;
	}
	@Override
	public void handleMessage(Message msg) {		
		// Every message sent to this handler must carry a MyEventsOBJ in obj, or this cast throws.
		UserClass.MyEventsOBJ tmpEvent=(UserClass.MyEventsOBJ)msg.obj;
		switch(tmpEvent.ehEvent)
		{
			//用户登陆事件
			case UserLogin:
				switch(tmpEvent.userLoginState)
				{
				//用户的密码错误
				case LoginPwdError:
					// Failure states report an empty id, while LoginOk below passes the id from
					// sArg[0].
					if(mynet.LoginListener!=null)
					{
						mynet.LoginListener.UserLogin(UserClass.LoginState.LoginPwdError,"");
					}				
				break;
				//其他登录错误
				case LoginOtherError:
					if(mynet.LoginListener!=null)
					{
						mynet.LoginListener.UserLogin(UserClass.LoginState.LoginOtherError,"");
					}
					break;
				//服务器无此用户
				case LoginNoUser:
					if(mynet.LoginListener!=null)
					{
						mynet.LoginListener.UserLogin(UserClass.LoginState.LoginNoUser,"");
					}
					break;
				//心跳无回应，连接掉线
				case LoginDropped:
					if(mynet.LoginListener!=null) mynet.LoginListener.UserLogin(UserClass.LoginState.LoginDropped,"");
					break;
				//服务器回复用户登录成功
				case LoginOk:
					if(mynet.LoginListener!=null)
					{
						mynet.LoginListener.UserLogin(UserClass.LoginState.LoginOk,tmpEvent.sArg[0]);
					}
					break;
					default:break;
				}
				break;
			//收到命令
			case CommandArrival:
				if(mynet.MessageListener!=null)
				{
					// The three strings arrive in the listener's order: sender, command code,
					// argument.
					mynet.MessageListener.CommandArrival(
							tmpEvent.sArg[0],
							tmpEvent.sArg[1],
							tmpEvent.sArg[2]
							);
				}
				break;
			//收到文本消息
			case TextMessage:
				if(mynet.MessageListener!=null)
				{
					mynet.MessageListener.TextMessage(
							tmpEvent.sArg[0],
							tmpEvent.sArg[1],
							tmpEvent.sArg[2]
							);
				}
				break;
				//用户状态改变
			case UserStateChange:
				// The online callback receives the friend-list index, nick and IP, while the
				// offline callback gets only the index and nick.
				if(tmpEvent.tUserProperty.userOnline)
				{
					if(mynet.UserStateListener!=null)
					{
						mynet.UserStateListener.UserOnline(
								tmpEvent.tUserProperty.userIndex,
								tmpEvent.tUserProperty.userNick,
								tmpEvent.tUserProperty.userIP
								);
					}
				}else{
					if(mynet.UserStateListener!=null)
					{
						mynet.UserStateListener.UserOffline(
								tmpEvent.tUserProperty.userIndex,
								tmpEvent.tUserProperty.userNick
								);
					}
				}
				break;
				//刷新好友列表完成
			case RefreshFriendListCompleted:
				if(mynet.LoginListener!=null)
				{
					mynet.LoginListener.RefreshFriendListCompleted();
				}
				break;
			//发送文件进度改变！
			case FileSendProgress:
				//计算进度百分比
				float SendPer=0,SendSpeed=0;
				// The index in sArg[0] selects an entry in SendFileList, and an index at or past
				// the end ends the branch with no callback.
				int tmpFileIndex=Integer.parseInt(tmpEvent.sArg[0]);
				// The file may have finished and left its list before this event is handled.
				if(tmpFileIndex>=mynet.SendFileList.size()) break;
				UserClass.FileOBJ tmpFileobj=mynet.SendFileList.get(tmpFileIndex);
				try 
				{
					// Bytes sent are the file length minus what the input stream still has
					// available, so a length of 1000 with 250 left gives 75 percent.
					SendPer=(float)(Long.parseLong(tmpFileobj.FileLength)-tmpFileobj.tmpFileInputStream.available())/Long.parseLong(tmpFileobj.FileLength)*100;
					// Speed is bytes sent since StartLength per elapsed millisecond, in truncating
					// long division: 750 sent, StartLength 100 and 50 ms give 13, and 0 ms throws
					// ArithmeticException, which leaves speed at 0.
					SendSpeed=((Long.parseLong(tmpFileobj.FileLength))-(tmpFileobj.tmpFileInputStream.available())-tmpFileobj.StartLength)/(System.currentTimeMillis() - tmpFileobj.StartTime);
				} catch (NumberFormatException | ArithmeticException e1) {
					e1.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if(mynet.FileTranslateListener!=null)
				{
					mynet.FileTranslateListener.FileSendProgress(Integer.parseInt(tmpEvent.sArg[0]),SendPer,SendSpeed);
				}
				break;
				//接受文件进度改变！
			case FileRevProgress:
				//计算进度百分比
				float RevicePer=0,ReviceSpeed=0;
				int tmpFileIndex2=Integer.parseInt(tmpEvent.sArg[0]);
				// Same bounds rule as the send branch, applied to RevFileList.
				if(tmpFileIndex2>=mynet.RevFileList.size()) break;
				UserClass.FileOBJ tmpFileobj2=mynet.RevFileList.get(tmpFileIndex2);
				try 
				{
					// Received percent is CurrLength over FileLength, so 300 of 1200 gives 25;
					// speed is CurrLength per elapsed millisecond in long division.
					RevicePer=(float)Long.parseLong(tmpFileobj2.CurrLength)/Long.parseLong(tmpFileobj2.FileLength)*100;
					ReviceSpeed=Long.parseLong(tmpFileobj2.CurrLength)/(System.currentTimeMillis() - tmpFileobj2.StartTime);
				} catch (NumberFormatException | ArithmeticException e1) {
					e1.printStackTrace();
				}
				if(mynet.FileTranslateListener!=null)
				{
					mynet.FileTranslateListener.FileRevProgress(
							Integer.parseInt(tmpEvent.sArg[0]),
							RevicePer,
							ReviceSpeed
							);
				}
				break;
			//文件发送完成
			case FileSendFinish:
				if(mynet.FileTranslateListener!=null)
				{
					mynet.FileTranslateListener.FileSendFinish(
							Integer.parseInt(tmpEvent.sArg[0]),
							tmpEvent.sArg[1],
							tmpEvent.sArg[2]
							);
				}
				break;
			//文件接收完成
			case FileRevFinish:
				if(mynet.FileTranslateListener!=null)
				{
					mynet.FileTranslateListener.FileRevFinish(
							Integer.parseInt(tmpEvent.sArg[0]),
							tmpEvent.sArg[1],
							tmpEvent.sArg[2]
							);
				}
				break;
			//收到文件确认
			case ReceiveFileConfim:
				if(mynet.FileTranslateListener!=null)
				{
					mynet.FileTranslateListener.ReceiveFileConfim((UserClass.FileOBJ)tmpEvent.oArg[0]);
				}
				break;
			//收到拒绝接受文件
			case FileSendRefused:
				if(mynet.FileTranslateListener!=null)
				{
					mynet.FileTranslateListener.FileSendRefused(
						Integer.parseInt(tmpEvent.sArg[0]),
						tmpEvent.sArg[1],
						tmpEvent.sArg[2]
						);
				}
				break;
			//开始发送文件
			case StartSendFile:
				UserClass.FileType tmpFileType=null;
				// The first character of sArg[1] picks the type: V for video, P for picture, F for
				// data; any other letter passes a null type.
				switch(tmpEvent.sArg[1].charAt(0))
				{
					case 'V':tmpFileType=UserClass.FileType.VideoFile;break;
					case 'P':tmpFileType=UserClass.FileType.PicFile;break;
					case 'F':tmpFileType=UserClass.FileType.DataFile;break;
				}
				if(mynet.FileTranslateListener!=null)
				{
					mynet.FileTranslateListener.StartSendFile(Integer.parseInt(tmpEvent.sArg[0]),tmpFileType);
				}
				break;
			//开始接收文件
			case StartRevFile:
				if(mynet.FileTranslateListener!=null)
				{
					// The index arrives boxed in oArg rather than as a string in sArg.
					mynet.FileTranslateListener.StartRevFile((Integer)tmpEvent.oArg[0]);
				}
				break;
			//获取对方位置信息
			case GetUserLocation:
				// sArg[0] holds pipe-separated fields read by position: user, longitude, latitude,
				// speed, then bearing, which is parsed only when its field is non-empty.
				double FriLongitude=Double.parseDouble(tmpEvent.sArg[0].split("\\|")[1]);
				double FriLatitude=Double.parseDouble(tmpEvent.sArg[0].split("\\|")[2]);
				float FriSpeed=Float.parseFloat(tmpEvent.sArg[0].split("\\|")[3]);
				float FriBearing=0;
				if(tmpEvent.sArg[0].split("\\|")[4].length()>0)
				{
					FriBearing=Float.parseFloat(tmpEvent.sArg[0].split("\\|")[4]);
				}
				if(mynet.LocationListener!=null)
				{
					mynet.LocationListener.GetUserLocation(
							tmpEvent.sArg[0].split("\\|")[0],
							FriLongitude,
							FriLatitude,
							FriSpeed,
							FriBearing
							);
				}
				break;
			//请求自己位置
			case RequestUserLoction:
				if(mynet.LocationListener!=null) mynet.LocationListener.RequestUserLoction();
				break;
			//删除位置
			case RemoveUserLocation:
				if(mynet.LocationListener!=null) mynet.LocationListener.RemoveUserLocation();
				break;
			//收到轨迹
			case GetUserTrack:
				// The track is passed through as the raw string, without parsing.
				if(mynet.LocationListener!=null) mynet.LocationListener.GetUserTrack(tmpEvent.sArg[0]);
				break;
			//网络错误（远程服务器无法访问）
			case NetError:
				if(mynet.LoginListener!=null) mynet.LoginListener.NetError();
				break;
			// Stream events: UserClass passes the values boxed in oArg, in the listener's order.
			case StreamRevStart:
				if(mynet.StreamTranslateListener!=null) mynet.StreamTranslateListener.StreamRevStart((Integer)tmpEvent.oArg[0]);
				break;
			case StreamRevProgress:
				if(mynet.StreamTranslateListener!=null) mynet.StreamTranslateListener.StreamRevProgress((Integer)tmpEvent.oArg[0],(Integer)tmpEvent.oArg[1]);
				break;
			case StreamRevFinish:
				if(mynet.StreamTranslateListener!=null) mynet.StreamTranslateListener.StreamRevFinish((Integer)tmpEvent.oArg[0]);
				break;
			case StreamSendProgress:
				if(mynet.StreamTranslateListener!=null) mynet.StreamTranslateListener.StreamSendProgress((Integer)tmpEvent.oArg[0]);
				break;
			case StreamSendFinish:
				if(mynet.StreamTranslateListener!=null) mynet.StreamTranslateListener.StreamSendFinish((Integer)tmpEvent.oArg[0]);
				break;
		}
	}
}
