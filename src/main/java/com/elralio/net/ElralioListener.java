/*
 * Declares the callback interfaces a networking client uses to report events: login outcome,
 * friend online state, text and command messages, file transfer, stream transfer and location
 * exchange. MyHandler calls these through listener fields held by UserClass, each one only when
 * its field is non-null. The online, offline and progress callbacks carry indexes into friend or
 * file lists rather than the objects themselves, so callers must look entries up in those lists.
 */
package com.elralio.net;

/**
 * Serves only as a container for the nested interfaces and has no state or behaviour of its own.
 */
public class ElralioListener {

	//用户登录状态监听，用于处理登录成功、登录失败、密码错误等登录结果的显示
	public interface LoginListener
	{
		//用户登录成功或者失败，如果成功参数中带id，失败参数为""
		void UserLogin(UserClass.LoginState state,String MNUM);
		//刷新好友列表完成
		void RefreshFriendListCompleted();
		//网络错误（远程服务器无法访问）
		void NetError();
	}
	
	//用户在线状态，用于好友列表显示，此处返回的是好友列表数组的index！
	public interface UserStateListener
	{
		//用户上线了，返回index是好友列表数组的index！
		void UserOnline(int FriendListIndex,String strID,String strIP);
		//用户下线了，返回index是好友列表数组的index！
		void UserOffline(int FriendListIndex,String strID);
	}
	
	//文本消息的监听，处理文本显示以及指令处理
	public interface MessageListener
	{
		//好友发来了文本消息，返回的是from为from用户ID，message为文本信息，time为时间戳
		void TextMessage(String from,String message,String time);
		//好友发来了指令消息，返回的是from为from用户ID，Command为指令代码，arg为指令参数
		void CommandArrival(String from,String command,String arg);
	}
	
	//有关文件传输的处理
	public interface FileTranslateListener
	{
		//文件传输服务启动准备发送文件
        void StartSendFile(int index,UserClass.FileType type);
        //文件传输服务启动准备接收文件
        void StartRevFile(int index);
		//文件接收确认
		void ReceiveFileConfim(UserClass.FileOBJ fileOBJ);
	    //拒绝接受文件
		void FileSendRefused(int index,String from,String path);
		//文件发送进度改变，index为对用文件列表的Index。
		void FileSendProgress(int index,float Percent,float Speed);
		//文件接收进度改变，index为对用文件列表的Index。
		void FileRevProgress(int index,float Percent,float Speed);
        //文件发送完成
		void FileSendFinish(int index,String from,String path);
		//文件接收完成
		void FileRevFinish(int index,String from,String path);
	}
	
	//有关流传输的处理
	public interface StreamTranslateListener
	{
		//流开始接收
		void StreamRevStart(int index);
		//传输百分比
		void StreamRevProgress(int index,int per);
		//流传输完毕
		void StreamRevFinish(int index);
		//发送流传输进度
		void StreamSendProgress(int per);
		//发送流传输完成
		void StreamSendFinish(int index);
	}

	//位置上报相关的接口
	public interface LocationListener {
		//获得对方的位置信息
		void GetUserLocation(String user,double longitude, double latitude, float speed, float bearing);
		//获取历史轨迹
		void GetUserTrack(String track);
		//对方要获取自己的位置
		void RequestUserLoction();
		//对方要删除位置
		void RemoveUserLocation();
	}
	
}
