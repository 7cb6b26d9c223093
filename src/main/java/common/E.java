/*
 * Holds only static final constants and no methods, so nothing here keeps state or needs calls in
 * any order. The strings are message field names, command names, resolution and media tags,
 * display labels and storage folder paths. The ints and bytes are module addresses, type codes,
 * lengths, message codes and result codes. Every primitive and String field here is a compile-time
 * constant, so the compiler copies its value into each class that reads it, and a change takes
 * effect there only after those classes are recompiled. Several constants share one value, as
 * noted where they are declared.
 */
package common;

//一些常量
public class E {
	//协议里面的字段
	public static final String HD="HD";
	/**
	 * D1_DEVIDE3 holds "D1/3", with a slash, so its name and value differ. The lower-case int
	 * codes further down number the same resolutions separately.
	 */
	public static final String VGA="VGA";
	public static final String QVGA="QVGA";
	public static final String QCIF="QCIF";
	public static final String CIF="CIF";
	public static final String D1="D1";
	public static final String D1_DEVIDE3="D1/3";
	public static final String AUTO="AUTO";
	public static final String OR="OR";
	public static final String AudioFlag="AudioFlag";
	public static final String VideoFlag="VideoFlag";
	public static final String IgnoreFlag="IgnoreFlag";
	public static final String MPEG4="MPEG4";
	public static final String AMR="AMR";
	public static final String Speed="Speed";
	public static final String FrameRate="FrameRate";
	public static final String StreamType="StreamType";
	public static final String StreamTranMode = "StreamTranMode";
	public static final String TRANSCODE="TRANSCODE";
	public static final String P2P="P2P";
	public static final String RELAY="RELAY";

	/**
	 * Unlike the String names around it, this is an int. 0x001b is 27, the next odd value after
	 * StorageUnitCenter's 0x19 (25) in the byte list below.
	 */
	public static final int SubDomain=0x001b;


	public static final String Res="Res";
	public static final String Enable="Enable";
	public static final String File="File";
	public static final String Path="Path";//根据有没有Path，然后判断这个文件夹是否是文件。
	public static final String Size="Size";
	public static final String Time="Time";
	public static final String StartTime="StartTime";
	public static final String EndTime="EndTime";
	public static final String BeginTime="BeginTime";
	public static final String Name="Name";
	public static final String Direction="Direction";
	public static final String Degree="Degree";
	public static final String Identity="Identity";
	public static final String Offset="Offset";
	public static final String Cnt="Cnt";
	public static final String Event="Event";
	public static final String Reason="Reason";
	public static final String NUErrorCode="NUErrorCode";
	public static final String EPID = "EPID";
	public static final String PUID = "PUID";
	public static final String CUID = "CUID";
	public static final String TokenNum="TokenNum";
	public static final String NoInSecond="NoInSecond";
	public static final String Alg="Alg";
	public static final String Token="Token";
	public static final String ReqData="ReqData";
	public static final String RspData="RspData";

	public static final String OptID="OptID";
	public static final String SrcID="SrcID";
	public static final String DstID="DstID";
	public static final String PUIDSets="PUIDSets";
	public static final String SrcIDType="SrcIDType";
	public static final String Prio="Prio";
	public static final String Msg="Msg";
	/**
	 * Holds the same "Name" as Name, so a comparison by value cannot tell the two apart, and a
	 * string switch cannot use both as case labels.
	 */
	public static final String MsgName="Name";
	public static final String Value="Value";
	public static final String Param = "Param";
	public static final String PresetPos="PresetPos";
	public static final String Resolution="Resolution";
	public static final String BitRate="BitRate";
	public static final String Profile="Profile";
	public static final String Upload="Upload";
	public static final String OnlineDateTime="OnlineDateTime";
	public static final String Cmd="Cmd";
	public static final String SC="SC";
	/**
	 * PU 151, CU 153, CUSET 154 and SU 155 start a run that PLAY, RECORD and DOWNLOAD continue at
	 * 156 to 158. No value repeats in that run, and 152 is not used.
	 */
	public static final int CU=153;
	public static final String SystemName="SystemName";
	public static final String SystemDescription="SystemDescription";
	public static final int SU=155;
	public static final String OnlineUser="OnlineUser";
	public static final String Station="Station";
	public static final String CTL="CTL";
	public static final int PU=151;
	/**
	 * Text form of PU: String.valueOf(PU) gives "151". Nothing derives one from the other, so both
	 * must be changed together.
	 */
	public static final String ROUTE_PU="151";
	public static final String Result="Result";
	public static final String ErrorCode="ErrorCode";
	public static final String H264="H264";
	public static final String Type="Type";
	public static final String Date="Date";
	public static final String ValidationType="ValidationType";
	public static final String EVT_CUSTOM_CU_REQUST_P2P_TALK="EVT_CUSTOM_CU_REQUST_P2P_TALK";
	public static final String Notify="Notify";
	public static final String CUCommonMsgReq="CUCommonMsgReq";
	public static final String ClientType="ClientType";
	/**
	 * The value is upper case "GET", and String.equals is case-sensitive, so "Get" would not match
	 * it.
	 */
	public static final String Get="GET";

	public static final String ObjID="ObjID";
	public static final String ObjSets="ObjSets";
	public static final String ObjType="ObjType";
	public static final String Description="Description";
	public static final String Level="Level"; 
	public static final String Index="Index";
	public static final String Session="Session";
	public static final String									   Count="Count";

	public static final String DstRes="DstRes";
	public static final String DstType="DstType";
	public static final String ExecSQLReq="ExecSQLReq";
	public static final String SQL="SQL";
	public static final String SQLResult="SQLResult";
	public static final int CUSET=154;
	public static final String CUCustomMsgReq="CUCustomMsgReq";


	public static final String Desc="Desc";

	public static final String DomainRoad = "DomainRoad";
	public static final String DomainRoadSets = "DomainRoadSets";
	public static final String Idx = "Idx";
	public static final String ResIdx = "ResIdx";

	public static final String ParentNode_Index = "ParentNode_Index"; // 父节点Index。
	public static final String LastRefreshTime = "LastRefreshTime"; // 最近一次刷新树的时间。
	public static final String ResType = "ResType"; // 资源的类型。
	public static final String ResDesc = "ResDesc"; // 资源的描述。
	public static final String LogicMode = "LogicMode"; // 逻辑分组模式。
	public static final String ResName = "ResName"; // 资源名称。
	public static final String Node = "Node"; // 节点。
	public static final String NodeIndex = "NodeIndex"; // 节点Index。
	public static final String LogicGroup = "LogicGroup"; // 逻辑分组。

	public static final String RESOURCES_TYPE ="resources type" ;//定义 启动放入的参数 的关键字
	public static final String TYPE_LAYER ="type layer" ;

	public static final String IP = "IP";
	public static final String Port = "Port";
	public static final String CmdType = "CmdType";
	public static final String ID = "ID";
	public static final String Length="Length";
	public static final String SourceIP="SourceIP";
	public static final String SourcePort="SourcePort";

	public static final String CFG_ST_ResDescSets="CFG_ST_ResDescSets";

	//在线记录用户操作信息
	public static final String CFG_ST_LastStationInfo="CFG_ST_LastStationInfo";
	public static final String CFG_ST_PUID="CFG_ST_PUID";

	public static final String  RefreshInterval="RefreshInterval";


	//通道头长度
	public static final int CHANNEL_HEAD_LENGTH=8;

	/**
	 * Each CTL_ constant holds exactly its own name as its value, including case and underscores.
	 */
	public static final String CTL_SCHEDULER_StartStream="CTL_SCHEDULER_StartStream";
	public static final String CTL_SCHEDULER_RequestTokenSets="CTL_SCHEDULER_RequestTokenSets";
	public static final String Src="Src";
	public static final String CFG_COMMONRES_Desc="CFG_COMMONRES_Desc";
	public static final String CFG_OA_Decoder="CFG_OA_Decoder";
	public static final String CTL_SG_CEFSVODFile_PullMode="CTL_SG_CEFSVODFile_PullMode";
	public static final String CTL_SG_CEFSVODFile_PushMode="CTL_SG_CEFSVODFile_PushMode";
	public static final String CTL_SCHEDULER_StartCall="CTL_SCHEDULER_StartCall";
	public static final String CTL_OA_StartTalk_PushMode="CTL_OA_StartTalk_PushMode";
	public static final String CTL_SG_TransparenceCom="CTL_SG_TransparenceCom";
	public static final String CTL_COMMONRES_StartStream_PullMode="CTL_COMMONRES_StartStream_PullMode";
	public static final String CTL_CUI_QueryLogicGroupInfo="CTL_CUI_QueryLogicGroupInfo";
	public static final String CTL_CUI_QueryLogicGroupNode="CTL_CUI_QueryLogicGroupNode";
	public static final String CTL_CUI_QueryLogicGroupResource="CTL_CUI_QueryLogicGroupResource";
	public static final String CTL_SG_CEFSDownLoadSnapshot_PullMode="CTL_SG_CEFSDownLoadSnapshot_PullMode";
	public static final String CTL_SG_CEFSDownLoadSnapshot_PushMode="CTL_SG_CEFSDownLoadSnapshot_PushMode";
	public static final String CTL_PTZ_ZoomOutPicture = "CTL_PTZ_ZoomOutPicture";
	public static final String CTL_CUI_QueryPUIDRes="CTL_CUI_QueryPUIDRes";
	public static final String CTL_PTZ_ZoomInPicture="CTL_PTZ_ZoomInPicture";
	public static final String CTL_PTZ_StartTurnLeft="CTL_PTZ_StartTurnLeft";
	public static final String CTL_PTZ_StartTurnRight="CTL_PTZ_StartTurnRight";
	public static final String CTL_PTZ_StartTurnUp="CTL_PTZ_StartTurnUp";
	public static final String CTL_PTZ_StartTurnDown="CTL_PTZ_StartTurnDown";
	public static final String CTL_PTZ_StopTurn="CTL_PTZ_StopTurn";
	public static final String CTL_PTZ_SetPresetPos="CTL_PTZ_SetPresetPos";
	public static final String CTL_CUI_SendCustomEvent="CTL_CUI_SendCustomEvent";
	public static final String CTL_CUI_QueryDomainRoad="CTL_CUI_QueryDomainRoad";
	public static final String CTL_CUI_QueryPUIDSets="CTL_CUI_QueryPUIDSets";
	public static final String CTL_CUI_QueryOnlineUsers="CTL_CUI_QueryOnlineUsers";
	public static final String CTL_PTZ_MakeFocusFar = "CTL_PTZ_MakeFocusFar";
	public static final String CTL_PTZ_MakeFocusNear="CTL_PTZ_MakeFocusNear";
	public static final String CTL_PTZ_StopFocusMove="CTL_PTZ_StopFocusMove";
	public static final String CTL_PTZ_AugmentAperture="CTL_PTZ_AugmentAperture";
	public static final String CTL_PTZ_MinishAperture="CTL_PTZ_MinishAperture";
	public static final String CTL_PTZ_StopApertureZoom = "CTL_PTZ_StopApertureZoom";
	public static final String CTL_SC_VODFile="CTL_SC_VODFile";
	public static final String CTL_SC_DownLoadFile="CTL_SC_DownLoadFile";
	public static final String CTL_SC_DelFile="CTL_SC_DelFile";
	public static final String CTL_SC_QueryIVDateFiles="CTL_SC_QueryIVDateFiles";
	public static final String CTL_SC_UploadFile="CTL_SC_UploadFile";
	public static final String CTL_SC_QueryIVDate="CTL_SC_QueryIVDate";
	public static final String CTL_ST_GetBindedCUID="CTL_ST_GetBindedCUID";
	public static final String CTL_SC_QueryFiles="CTL_SC_QueryFiles";
	public static final String CTL_PTZ_StopPictureZoom = "CTL_PTZ_StopPictureZoom";


	public final static String CTL_SCHEDULER_StartTalk="CTL_SCHEDULER_StartTalk";



	/**
	 * IA, DATA, OA and ST are int while their neighbours are byte. An int constant in byte range
	 * can be assigned to a byte variable without a cast, because Java narrows compile-time
	 * constants on assignment, but passing it as a byte method argument needs an explicit cast.
	 */
	public final static byte  MEC=0x00;
	public final static byte  DBI=0x01;
	public final static int  IA=0x02;
	/**
	 * DATA (int) and PUI (byte) both hold 3, so a switch over these codes can list only one of
	 * them as a case.
	 */
	public final static int  DATA=0x03;
	public final static byte  PUI=0x03;
	public final static int  OA=0x04;
	public final static int  ST=0x06;
	public final static byte  CUI=0x05;
	public final static byte  CUSTOM_DBI=0x27;
	/**
	 * Dispatcher, Dispatcher_Scheduler, IEqualizer, Log, LogDBI, LinkAction, LinkAction_Scheduler,
	 * Extender, Extender_Scheduler and StorageUnitCenter take each odd value from 0x07 to 0x19 (7
	 * to 25) once. They are not declared in that order.
	 */
	public final static byte  IEqualizer=0x0B;
	public final static byte LinkAction = 0x11;
	public final static byte LinkAction_Scheduler = 0x13;
	public final static byte Log = 0x0D;
	public final static byte LogDBI = 0x0F;
	public final static byte Extender = 0x15;
	public final static byte Extender_Scheduler = 0x17;
	public final static byte  Dispatcher=0x07;
	public final static byte  Dispatcher_Scheduler=0x09;
	public final static byte  StorageUnitCenter=0x19;

	public final static int IV=1;
	public final static int GPS=4;
	public final static int TALK=5;
	public final static int PLAY=156;
	public final static int RECORD=157;
	public final static int DOWNLOAD=158;

    public final static int VIDEO_HEAD=16;
    public final static int MAX_IA_FRAME_LENGTH=4096;
    public final static int dstIDLen=48;
    
    /**
     * The two IDs differ in one hex digit: 0x10014 is 65556 and 0x10024 is 65572, which are 16
     * apart.
     */
    public final static int CMDID_QUERY_CEFS_RECORD=0x10014;
    public final static int CMDID_QUERY_CEFS_PICTURE=0x10024;
    
    /**
     * These two are kept apart from the type codes 0x03 to 0x08 below. Those codes are distinct
     * and rise by one in declaration order.
     */
    public final static int TYPE_PLATFORM_STOR							=34;
    public final static int TYPE_PEERUNIT_STOR							=56;
    public final static int TYPE_PLATFORM_STOR_RECORD    					=0x03; //监视平台录像
    public final static int TYPE_PLATFORM_STOR_PICTURE    					=0x04; //监视平台图片
    public final static int TYPE_PEERUNIT_STOR_RECORD    					=0x05; //前端录像
    public final static int TYPE_PEERUNIT_STOR_PICTURE						=0x06; //前端图片
    public final static int TYPE_LOCAL_RECORD								=0x07; //本地录像
    public final static int TYPE_LOCAL_SNAPSHOT								=0x08; //本地抓拍
    
    public final static int TYPE_EMAP_GOOGLEMAP=10;//谷歌地图
    public final static int TYPE_EMAP_MAPABC=9;//MapABC地图
    public  final static int TYPE_EMAP=2;
    
    //存储本地相关文件。
    public  static final String ROOT_FILE_ROOT="/sdcard/MobileMonitor/"; 
    /**
     * Each folder is ROOT_FILE_ROOT plus a name, joined at compile time. ROOT_LOG, for example,
     * becomes "/sdcard/MobileMonitor/Log" with no trailing slash, so a file name needs a
     * separator, as in ROOT_LOG + "/x".
     */
    public  static final String ROOT_LOG=ROOT_FILE_ROOT+"Log";
    public  static final String ROOT_MISC_CFG=ROOT_FILE_ROOT+"Misc";
    public  static final String ROOT_SNAPSHOT_CFG=ROOT_FILE_ROOT+"SnapshotConfig";
    public  static final String ROOT_STORAGE_CFG=ROOT_FILE_ROOT+"StorageConfig";
    public  static final String ROOT_SNAPSHOT=ROOT_FILE_ROOT+"Snapshot";
    public  static final String ROOT_STORAGE=ROOT_FILE_ROOT+"Storage";
    
    /**
     * Menu labels: play-and-download, delete this file, view details. The peer-unit list has no
     * delete entry, so index 1 means delete in the platform list but details in the peer-unit
     * list. final fixes only the array reference, so writing to an element changes it for every
     * reader.
     */
    public static final String[] LCLCK_PLATFORM_FILE_ITEM = { "点播和下载","删除该文件","查看详细信息"};
    public static final String[] LCLCK_PEERUNIT_FILE_ITEM = { "点播和下载","查看详细信息"};
    /**
     * Index 0 is "open" here, while delete stays at 1 and details at 2, as in the platform list.
     */
    public static final String[] LCL_LCLCK_ITEM=			 {"打开","删除该文件","查看详细信息"};
    
    public static final String 	Accept="Accept";
    
    //定义用于树显示信息。
    public static final int TREE_COMMON_RESOURCES=0;//通用资源管理
	/**
	 * The TREE_ pair and the TYPE_NORMAL/TYPE_LOGIC_GROUP pair both use 0 and 1, so such a value
	 * alone does not show which pair it belongs to.
	 */
	public static final int TREE_LOGIC_GROUP=1;//逻辑分组
	
	//由通用资源树过来的。
	public static final int TYPE_NORMAL=0;//普通设备
	public static final int TYPE_LOGIC_GROUP=1;//逻辑分组
	/**
	 * These three are Chinese display text (real-time preview, logic group, electronic map), so
	 * comparing against them compares the visible wording.
	 */
	public static final String REALTIME_PREVIEW="实时预览";
	public static final String LOGIC_GROUP_PREVIEW="逻辑分组";
	public static final String EMAP_PREVIEW="电子地图";
	
	//用于播放界面
	public static final String ID1="intent_id";
	
    //定义不同的类型媒体
    public static final String REALTIME="REALTIME";
	public static final String PICTURE="PICTURE";
	public static final String STORAGE="STORAGE";
    
	//定义网络的类型
	public static final String MOBILE_2G="MOBILE2G";

    //类的协议实现。
    public final static int  PUID_LENGTH=18;
    public final static int  STORAGE_HEAD_LENGTH=12;
    public final static int MSG_HEAD_LEN_PEERUNIT = 28;
    public final static int  MSG_HEAD_LEN_PLATFORM   = 80;
    public final static int  MAX_PEERUNITS_COUNT=2000;
    /**
     * LoginSuccess 3, ForkingDR 4, DRFetched 5, ForkingPU 6 and PUFetched 7 form a run from 3 to 7
     * across two declaration groups. Login (100) and ResourcesList (101) sit apart from it.
     */
    public final static int   LoginSuccess=3;
    public final static int   ForkingDR=4;
    public final static int   ForkingPU=6;
    /**
     * These step down by 100 (-200, -300, -400), the same step that eNotYetRcvd (-500), eMsgHead
     * (-1000) and eParseMsgHead (-1100) follow.
     */
    public final static int   inValidRunner=-200;
    public final static int   RecvListOverFlow=-300;
    public final static int   eSendListOverFlow=-400;
    
    /**
     * Java charset names are not case-sensitive, so "utf-8" resolves to UTF-8 in Charset lookups
     * and String.getBytes.
     */
    public final static String	UTF8="utf-8" ;		//定义 utf-8  的字符串
    public final static int PUFetched=7;				//定义 此信息是存储的PUID信息的。
    public final static int DRFetched=5;				//定义 此信息是存储的指令信息
    public final static int ResourcesList=101;				//定义 表明 此信息是存储的资源信息
    /**
     * These three sit inside the run -1700 to -1710, together with eForkPeerUnitsRes,
     * eForkPeerUnitRes, eForkDomainNode, eForkPeerUnit, eQueryLogicGroup, eQueryLogicGroupNodes,
     * eQueryLogicGroupReses and eAVIFileError. Each of those eleven values is used once, and
     * eSeeError takes -1699 just above the run, so a new code needs a value outside both.
     */
    public final static int ResourcesAchieved=-1703;/*视图提取完成*/
    public final static int GoToNext=-1702;	
    public final static int GoToPlay=-1706;

    
    /**
     * 15 * 60 * 1000 = 900000, which is 15 minutes when read as milliseconds. It is computed at
     * compile time and fits in an int.
     */
    public final static int MAX_TIME_INTERVAL=15 * 60 * 1000;
    /**
     * OnChannelBuilt and OnDomainNodesFethed are both 0x8000, and QueryLogicGroupInfo and
     * OnPuidFetched are both 0x8006. A received 0x8000 or 0x8006 matches either name, and a switch
     * cannot list both names of a pair.
     */
    public final static int OnChannelBuilt=0x8000;
    
    //消息命令字
    public final static int OnLoginSuccess=0x7999;			//登陆成功
    /**
     * The codes are written as if they were decimal: ForkPeerUnitRes 0x8009 is followed by
     * OnPtzResponse 0x8010, leaving 0x800A to 0x800F unused, and the highest is 0x8022.
     * Declaration order is not numeric order.
     */
    public final static int OnPeerUnitResFethed=0x8003;		//前段的资源
    public final static int OnPeerUnitsFethed=0x8001;		//视图内的信息  显示什么东西视图
    public final static int OnPeerUnitsResFethed=0x8002;	//前端的资源信息。
    public final static int OnDomainNodesFethed=0x8000;		//解析 视图所包含 的自己（以PU）信息与当前的视图信息。第N级的。
    
    public final static int QueryLogicGroupInfo=0x8006;
    public final static int ForkDomainNodes=0x8007;
    public final static int ForkPeerUnits=0x8008;
    public final static int ForkPeerUnitRes=0x8009;
    
    public final static int OnStartStreamResp=0x8004;
    public final static int OnFristFrameDataFetched=0x8005;
    public final static int OnPuidFetched=0x8006;
    public final static int getPeerUnitsGpsData=0x8022; //获取GPS
    public final static int OnPtzResponse=0x8010;
    public final static int OnLogicGroupsFetched=0x8011;
    public final static int OnLogicGroupNodesFetched=0x8012;
    public final static int OnLogicGroupResesFetched=0x8013;
    public final static int  OnStorageDateFetched=0x8014;    
    public final static int OnStorageFilesFetched=0x8015;
    public final static int OnTokensFetched=0x8016;
    public final static int onMultipleSC=0x8019;
    public final static int onQueryRecordFiles=0x8020;
    public final static int OnVodFileResponseFetched=0x8017;
    public final static int OnDownloadFileResponseFetched=0x8018; /*文件下载信息*/
	public final static int OnDelFileResponseFetched=0x8021;   /*删除文件信息*/
	 public final static int  Login=100;
    
    
	/**
	 * The int resolution codes cover 0 to 5 once each (vga 0, d1 1, cif 2, qvga 3, d1_devide3 4,
	 * qcif 5), declared out of order. HD and AUTO have no int code.
	 */
	public  final static int qcif = 5;
	public final static int qvga = 3;
	public final static int cif = 2;

	public final static int vga = 0;
	public  final static int d1 = 1;
	public final static int d1_devide3 = 4;
    
    
    
	/**
	 * Error codes come in two styles: positive hex values such as 0x4055, and negative decimals
	 * such as -1300. ERROR_CHALLENGE_ERROR and eUN_SUPPORT_DECODER are both 0x70D7, since hex
	 * digits ignore case.
	 */
	public final static int ERROR_INVALID_PARAM = 0x4055;//定义无效参数
	public final static int  ERROR_NC_TIME_OUT     = 0x2209;
	public final static int  ERROR_CHALLENGE_ERROR = 0x70d7;
	public final static int RESULT_CODE_ERROR=100;
    //定义错误信息
    public final static int eNETBASEEND = -149;// 网络层错误码base
    public final static int eNotYetRcvd = -500;// 消息未完全接受 等待对方继续发送。
    public final static int eRecvdPost = -800;
    /**
     * Because some errors are positive, a test for a non-negative result would also accept them.
     * Success is equality with 0.
     */
    public final static int eSuccess = 0;// 成功
    public final static int CannotDecode = -2400;//消息无法解析
    public final static int UnManualStop = -2500;//非人工强制停止
	/**
	 * These lie just above ePLATFORMBASE 0x612C: eUSERNOTEXIST 0x612D, eUSERINVACTIVE 0x612E,
	 * ePASSWORDWRONG 0x6132, eAUTHKEYINVALID 0x6133 and eUSERFULL 0x6134, leaving 0x612F to 0x6131
	 * unused.
	 */
	public final static int eAUTHKEYINVALID=0x6133;   /*The authenticate key is invalid*/
	public final static int ePASSWORDWRONG =0x6132;	 /*password wrong*/
	public final static int eUSERFULL	=0x6134;	   /*No usable connections on CEFS*/
	public final static int eUSERINVACTIVE	=0x612E;   /*User is inactive*/
	public final static int eUSERNOTEXIST	=0x612D;   /*User not exist*/
	public final static int ePLATFORMBASE=0x612C;
	public final static int eDATA_FLOW_OR_TIME_INSUFFICIENT=0x1810; /*流量或者时间不足*/
	public final static int eUN_SUPPORT_OPERATION = 0x2203;   /*不支持的操作*/
	public final static int eUN_SUPPORT_DECODER = 0x70D7;    /*不支持的解码器*/
	public final static int eIOEXCP=0x70D5;
	public final static int  eRECV=0x7008;
	public final static int  eSEND=0x7007;	
	public final static int eSELECTOREXCP=0x70D6;
	/**
	 * eManualStopReceive, eManualStopConnect and eManualStopSend all equal 0x6007, so the code
	 * alone cannot show which of the three stops happened.
	 */
	public final static int eManualStopReceive = 0x6007;
	public final static int eManualStopConnect = 0x6007;
	public final static int eUNREACHABLE=0x6002;
	public final static int eManualStopSend = 0x6007;
	public final static int  eChannelRebuild=0x7067;	
	public final static int eGetCommonParam=0x6068;
	public final static int eMsgHead = -1000;//消息头结构错误
	public final static int eParseMsgHead = -1100;
	public final static int eXML = -1200;
    /**
     * Four of the redirect codes fall in 0x606c to 0x6070, with 0x606e unused. eRedirect_NoCUI is
     * 0x61f8.
     */
    public final static int   eRedirect_ContentError=0x6070;
    public final static int   eRedirect_NoCUI=0x61f8;
    public final static int   eRedirect_NoContentLength=0x606c;
    public final static int   eRedirect_ContentLengthError=0x606d;
    public final static int   eRedirect_XML=0x606f;    
    
    
	public final static int eParseXML = 0x4004;//XML解析错误
	public final static int eShortRecvBuffer = 0x4010;
	public final static int eInvalidAddr = -1800;//无效的模块ID
	public final static int eReadStream = -1801;
	public final static int eToken = -2000;//token错误  服务器主动断开
	public final static int eType = -2100;
	public final static int eParsePackHead   = -2200;
	public final static int eResType = -2300;
	public final static int eInvalidDC = -50;//消息不是当前module需要处理的
	public final static int eInvalidNC = 0x4001;//无效的网络连接引用
    public final static int eSeeError = -1699;
    public final static int eForkPeerUnitsRes = -1700;/*根据当前的eventid 代表视图  表示从视图获取所有前端的资源*/
    public final static int eResponse = -1300;//响应消息解析错误
    public final static int eParsePort = -1301;
    public final static int eStartStream = -1400;
    public final static int eForkPeerUnitRes = -1701;/*根据当前的eventid 代表视图  表示从视图获取前端的资源*/
    public final static int eForkPeerUnit = -1705;//视图前端节点
    public final static int eForkDomainNode = -1704;//视图视图节点
    public final static int eQueryLogicGroup = -1707;
    public final static int eQueryLogicGroupNodes = -1708;
    public final static int eQueryLogicGroupReses = -1709;
    public final static int eAVIFileError = -1710;
   
}
