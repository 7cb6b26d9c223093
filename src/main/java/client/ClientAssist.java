/*
 * Static helpers that turn platform replies into client model objects and build or check XML
 * request messages. XML elements from resource and file queries become PeerUnit, sub-resource and
 * StoredFileInfo objects attached to a parent passed in. Binary CEFS replies are read as a 12-byte
 * header (command ID, error code, record length) followed by fixed-size records. Request builders
 * write Msg/Cmd trees into a caller-supplied XMLParser. The matching parsers check NUErrorCode,
 * OptID and ErrorCode before handing back an inner node through their one-element array argument.
 * No fields are kept; all state lives in the objects passed in.
 */
package client;

import common.E;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

import util.Base64;
import util.CommonMethod;
import util.XMLParser;

public class ClientAssist
{
    /**
     * Builds a StoredFileInfo from a file element's Name, Path, Size, BeginTime and EndTime
     * attributes and tags it with the source resource's PU ID, index and type, then files it under
     * dst. Only the SC and SG storage types are handled; for any other type the record is built
     * and then dropped.
     */
    public static void insertFile(ClientRes src, StorageRes dst, Node file)
    {
        StoredFileInfo sfi = new StoredFileInfo();
        sfi.name = XMLParser.GetAttrVal(file, "Name");
        sfi.path = XMLParser.GetAttrVal(file, "Path");
        sfi.size = XMLParser.GetAttrVal(file, "Size");
        sfi.beginTime = XMLParser.GetAttrVal(file, "BeginTime");
        sfi.endTime = XMLParser.GetAttrVal(file, "EndTime");
        sfi.objPuid = src.puid();
        sfi.objResIdx = src.resIdx;
        sfi.objResType = src.resType;
        
        // Reason is a child element, not an attribute, and is optional; without it sfi.reason
        // keeps its default.
        Node reason = XMLParser.FindSubNode_1(file, "Reason");
        if(reason != null) 
        {
            sfi.reason = XMLParser.getNodeVal(reason);
        }
        
        if(dst.type() == "SC")
        {
            StorageCell sc = (StorageCell) dst;
            sc.insertStoredFile(sfi);
        }
        else if(dst.type() == "SG")
        {
            Storager st = (Storager) dst;
            st.insertStoredFile(sfi);
        }
    }
    
    /**
     * Adds a PeerUnit to father only when the element's ResType is SELF and its ModelType is ENC,
     * WENC or CSU; any other element is ignored without error.
     */
    public static void insertSpecifiedPu(DomainNode father, Node pu) 
    {
        String resType = XMLParser.GetAttrVal(pu, "ResType");            // SELF:Specified_PU
        if (resType != null && resType.equals("SELF")) 
        {
            String modelType = XMLParser.GetAttrVal(pu, "ModelType");    // ENC/WENC/CSU
            if (modelType!=null&&(modelType.equals("ENC") || modelType.equals("WENC") || modelType.equals("CSU"))) 
            {
                PeerUnit self = new PeerUnit();
                String mtype;
                // Every branch yields the same string as modelType, so mtype always equals
                // modelType here.
                if(modelType.equals("ENC"))
                {
                    mtype = "ENC";
                }
                else if(modelType.equals("WENC"))
                {
                    mtype = "WENC";
                }
                else if(modelType.equals("CSU"))
                {
                    mtype = "CSU";
                }
                else
                    mtype = modelType;
                
                // The PU ID is the element's text content, not an attribute.
                self.puid = XMLParser.getNodeVal(pu);
                self.resIdx = XMLParser.GetAttrVal(pu, "ResIdx");
                self.name = XMLParser.GetAttrVal(pu, "Name");
                self.desc = XMLParser.GetAttrVal(pu, "Description");
                self.enable = XMLParser.GetAttrVal(pu, "Enable");
                self.online = XMLParser.GetAttrVal(pu, "Online");
                self.immitted = XMLParser.GetAttrVal(pu, "Immitted");
                self.modelName = XMLParser.GetAttrVal(pu, "ModelName");
                self.modelType = mtype;
                self.manufactureID = XMLParser.GetAttrVal(pu, "ManufactureID");
                self.hardwareVersion = XMLParser.GetAttrVal(pu,
                        "HardwareVersion");
                self.softwareVersion = XMLParser.GetAttrVal(pu,
                        "SoftwareVersion");
                self.longitude = XMLParser.GetAttrVal(pu, "Longitude");
                self.latitude = XMLParser.GetAttrVal(pu, "Latitude");
                
                // Remark arrives Base64-encoded; the decoded bytes become a String in the platform
                // default charset. getAttrVal with a null default lets the absent case skip
                // decoding.
                String remark = XMLParser.getAttrVal(pu, "Remark", null);
                if(remark != null) 
                {
                    self.remark = new String(Base64.decode(remark.toCharArray()));
                }
                
                father.addChild_0(self);
            }
        }
    }
    
    /**
     * Reads one resource element for a PU. Each attribute has a fallback spelling (Type/ResType,
     * Description/Desc, Idx/ResIdx), so both element styles parse the same way. Without either
     * type attribute nothing happens.
     */
    public static void insertResources(PeerUnit father, Node resource) 
    {
        String resType = XMLParser.GetAttrVal(resource, "Type");
        if (resType == null) 
        {
            resType = XMLParser.GetAttrVal(resource, "ResType");
        }
        
        if (resType != null) 
        {
            String name = XMLParser.GetAttrVal(resource, "Name");
            String desc = XMLParser.GetAttrVal(resource, "Description");
            if (desc == null)
            {
                desc = XMLParser.GetAttrVal(resource, "Desc");
            }
            String resIdx = XMLParser.GetAttrVal(resource, "Idx");
            if (resIdx == null) 
            {
                resIdx = XMLParser.GetAttrVal(resource, "ResIdx");
            }
            String enable = XMLParser.GetAttrVal(resource, "Enable");
            
            // SELF describes the PU itself, so its fields overwrite father's instead of adding a
            // child.
            if (resType.equals("SELF"))
            {
                father.name = name;
                father.desc = desc;
                father.resIdx = resIdx;
                father.enable = enable;
            } 
            else 
            { // parse sub res
                ClientNode res = null;
                if (resType.equals("PTZ"))
                {
                    res = new PTZ();
                } 
                else if (resType.equals("IV")) 
                {
                    res = new InputVideo();
                } 
                else if (resType.equals("IA")) 
                {
                    res = new InputAudio();
                } 
                else if (resType.equals("OA")) 
                {
                    res = new OutputAudio();
                } 
                else if (resType.equals("SC")) 
                {
                    res = new StorageCell();
                } 
                else if (resType.equals("SG")) 
                {
                    res = new Storager();
                } 
                else if (resType.equals("GPS")) 
                {
                    res = new GPS();
                }
            
                // Unrecognised types leave res null and are skipped. Children inherit father's
                // online flag because no Online attribute is read here.
                if (res != null) 
                {
                    res.name = name;
                    res.desc = desc;
                    res.resIdx = resIdx;
                    res.enable = enable;
                    res.online = father.online;
                    father.addChild(res);
                }
            }
        }
    }
    
    /**
     * Parses a binary CEFS query reply: bytes 0-3 hold the command ID, 4-7 the error code (see
     * getCmdId and getErrorCode), 8-11 the record length, then fixed-size records. Each record
     * becomes a StoredFileInfo added to dst, which must be a Storager or the cast throws
     * ClassCastException. Other cmdId values add nothing.
     */
    public static void insertCEFSFile(ClientRes src, StorageRes dst, int cmdId, byte[] resp)
    {
        if(resp == null || resp.length < 12)
        {
            return;
        }
        
        // The record count ignores a trailing partial record. Example: 44 bytes with unitLen 16
        // gives (44-12)/16 = 2 records, at offsets 12 and 28.
        int length = resp.length - 12;
        int unitLen = CommonMethod.bytesToInt(resp, 8, false);
        // Rejecting zero or negative lengths keeps the division below from throwing
        // ArithmeticException.
        if(unitLen <= 0)
        {
            return;
        }
        int count = length / unitLen;
        
        if(cmdId == E.CMDID_QUERY_CEFS_RECORD) // 平台录像检索响应命令
        {
            for(int index= 0; index < count; index++)
            {
                // Video record layout: start time (4), end time (4), stream rate (2), reason (1),
                // one skipped byte. The check stops once fewer than the 11 bytes actually read
                // remain.
                int pos = index* unitLen + 12;
                if(pos + 11 > resp.length)
                {
                    break;
                }
                int sttTm = CommonMethod.bytesToInt(resp, pos, false);
                pos += 4;
                int endTm = CommonMethod.bytesToInt(resp, pos, false);
                pos += 4;
                int stmRate = CommonMethod.bytesToShort(resp, pos, false);
                pos += 2;
                byte reason = resp[pos];
                pos ++;
                pos ++;
                
                if((pos-12-4)%unitLen != 0)
                {
                    System.out.println("pos : " + pos);
                }
                
                // Times are in seconds; multiplying by 1000L gives epoch milliseconds for the %t
                // conversions, which use the default time zone.
                long ltime = sttTm * 1000L;
                String month = String.format("%tm", ltime);
                String day = String.format("%td", ltime);
                String year = String.format("%tY", ltime);
                String hour = String.format("%tH", ltime);
                String minute = String.format("%tM", ltime);
                String second = String.format("%tS", ltime);
                
                StoredFileInfo sfi = new StoredFileInfo();
                sfi.beginTime = "" + sttTm;
                sfi.endTime = "" + endTm;
                // The file name is the start time as two-digit year, month, day, hour, minute and
                // second (12 digits) plus .avi.
                sfi.name = year.substring(2) + month + day + hour + minute + second + ".avi";
                sfi.reason = parseReason(cmdId, reason);
                // Estimated size is duration times 128 times the rate; for example 60 s at rate
                // 512 gives 60*128*512 = 3932160. The subtraction runs in int before widening to
                // long.
                sfi.size = "" + (endTm - sttTm) * 128L * stmRate;
                sfi.objPuid = src.puid();
                sfi.objResIdx = src.resIdx;
                sfi.objResType = src.resType;
                
                Storager st = (Storager) dst;
                st.insertStoredFile(sfi);
            }
        }
        else if(cmdId == E.CMDID_QUERY_CEFS_PICTURE)    // 平台图片检索响应命令
        {
            for(int index= 0; index < count; index++)
            {
                // Picture records are read 4 bytes further into each unit than video ones: time
                // (4), picture index (1), reserved (1), reason (1), one skipped byte; 7 bytes must
                // be readable.
                int pos = index* unitLen + 16;
                if(pos + 7 > resp.length)
                {
                    break;
                }
                int sttTm = CommonMethod.bytesToInt(resp, pos, false);
                pos += 4;
                byte pic_index = resp[pos];
                pos ++;
                byte reserved = resp[pos];
                pos ++;
                byte reason = resp[pos];
                pos ++;
                pos ++;
                
                if((pos-12-4)%unitLen != 0)
                {
                    System.out.println("pos : " + pos);
                }
                
                long ltime = sttTm * 1000L;
                String month = String.format("%tm", ltime);
                String day = String.format("%td", ltime);
                String year = String.format("%tY", ltime);
                String hour = String.format("%tH", ltime);
                String minute = String.format("%tM", ltime);
                String second = String.format("%tS", ltime);
                
                StoredFileInfo sfi = new StoredFileInfo();
                sfi.beginTime = "" + sttTm;
                // A snapshot has no duration, so end time equals start time.
                sfi.endTime = "" + sfi.beginTime;
                // The index is appended as a signed byte, so values above 127 print negative, e.g.
                // _-1.
                sfi.name = year.substring(2) + month + day + hour + minute + second + "_" + pic_index + ".jpg";
                sfi.reason = parseReason(cmdId, reason);
                // Size is a fixed value for every picture rather than read from the reply.
                sfi.size = "96256";
                sfi.objPuid = src.puid();
                sfi.objResIdx = src.resIdx;
                sfi.objResType = src.resType;
                
                Storager st = (Storager) dst;
                st.insertStoredFile(sfi);
            }
        }
    }
    
    /**
     * Maps a reason byte to a Chinese label, with separate video and picture tables for codes 0 to
     * 4; any other code or command ID returns null.
     */
    private static String parseReason(int cmdId, byte reason)
    {
        if(cmdId == E.CMDID_QUERY_CEFS_RECORD)
        {
            switch(reason)
            {
            case 0:         // 前端计划录像
                return "前端计划录像";
                
            case 1:         // 手动录像
                return "手动录像";
                
            case 2:         // 联动录像(发生报警)
                return "联动录像(发生报警)";
                
            case 3:         // 联动录像(侦测到移动)
                return "联动录像(侦测到移动)";
                
            case 4:         // 联动录像(视频信号丢失)
                return "联动录像(视频信号丢失)";
            
            default:
                break;
            }
        }
        else if(cmdId == E.CMDID_QUERY_CEFS_PICTURE)
        {
            switch(reason)
            {
            case 0:         // 前端计划抓拍
                return "前端计划抓拍";
                
            case 1:         // 手动抓拍
                return "手动抓拍";
                
            case 2:         // 联动抓拍(发生报警)
                return "联动抓拍(发生报警)";
                
            case 3:         // 联动抓拍(侦测到移动)
                return "联动抓拍(侦测到移动)";
                
            case 4:         // 联动抓拍(视频信号丢失)
                return "联动抓拍(视频信号丢失)";
            
            default:
                break;
            }
        }
        
        return null;
    }
    
    /**
     * Reads the first four header bytes as the command ID; the array must hold at least the
     * header.
     */
    public static int getCmdId(byte[] resp)
    {
        return CommonMethod.bytesToInt(resp, 0, false);
    }
    
    /**
     * Reads header bytes 4-7 as the error code, with the same byte order flag as the other header
     * fields.
     */
    public static int getErrorCode(byte[] resp)
    {
        return CommonMethod.bytesToInt(resp, 4, false);
    }
    
    /**
     * Joins entries with | and no trailing separator: [a, b, c] gives a|b|c and an empty list
     * gives an empty string. A null list throws NullPointerException.
     */
    public static String streamTypes2String(List<String> streamTypes)
    {
        String sRet = "";
        for(Iterator<String> it = streamTypes.iterator(); it.hasNext();)
        {
            String streamType = it.next();
            if(it.hasNext())
            {
                streamType += "|";
            }
            
            sRet += streamType;
        }
        
        return sRet;
    }
    
    /**
     * Depth-first search for the LogicGroup whose node_index equals parentNode_index, checking the
     * group itself before its LogicGroup children in iteration order; the first match wins and
     * null means none. Index "0" denotes the top: the group passed in is returned only if
     * isLogicGroupNode() is false. parentNode_index must be non-null.
     */
    public static LogicGroup findParent(LogicGroup logicGroup,
            String parentNode_index) 
    {
        Iterator<ClientNode> children;
        
        if(parentNode_index.equals("0"))
        {
            if(logicGroup.isLogicGroupNode())
                return null;
            return logicGroup;
        }
        else
        {
            if(parentNode_index.equals(logicGroup.node_index))
                return logicGroup;
            children = logicGroup.children().iterator();
            
            while (children.hasNext()) 
            {
                ClientNode clientNode = children.next();
                if (clientNode instanceof LogicGroup) 
                {
                    LogicGroup lg = (LogicGroup) clientNode;
                    // Recursion never sees "0" since that branch returns directly, so only the
                    // index search descends.
                    LogicGroup theParent = findParent(lg, parentNode_index);
                    if (theParent != null) 
                        return theParent;
                }
            }
        }
        return null;
    }
    
    public static int HandleEvent(CREvent event, byte[] data, int offset, int length, int tran)
    {
        return 0;
    }
    
    /**
     * 格式化自定义事件请求/通知
     * @param desc_attr_values Description节点的属性名与属性值交替排列
     */
    public static void formatCustomEvent(XMLParser parser, String dstType, String dstID, String evtID, boolean ignore, CREvent.Level level, String... desc_attr_values)
    {
        // Prio -1 makes formatCustomRequestHeader pass null for Prio, and EPID is null too.
        final int PRIO = -1;
        final String EPID = null;
        // Msg->Cmd->Event
        Node cmd = formatCustomRequestHeader(parser, PRIO, EPID, "CTL_CUI_SendCustomEvent");
        Node event = parser.add_tag_parent(cmd, "Event", "DstType", String.valueOf(dstType), 
                                           "DstID", dstID);
        parser.add_tag_parent_val(event, "ID", evtID);
        parser.add_tag_parent_val(event, "IgnoreFlag", ignore ? "1" : "0");
        // A null level is sent as Notify.
        parser.add_tag_parent_val(event, "Level", (level == null ? CREvent.Level.Notify : level).toString());
        // Description attributes come as name/value pairs, so an odd count throws
        // RuntimeException. The tag name is prepended for add_tag_parent: ("Text", "x") becomes
        // {"Description", "Text", "x"}.
        if(desc_attr_values.length != 0)
        {
            if(desc_attr_values.length % 2 != 0)
                throw new RuntimeException();
            String[] param = new String[desc_attr_values.length+1];
            System.arraycopy(desc_attr_values, 0, param, 1, desc_attr_values.length);
            param[0] = "Description";
            parser.add_tag_parent(event, param);
        }
    }
    
    /**
     * Writes Msg (CUCommonMsgReq, DomainRoad) > Cmd (CTL, Prio, EPID) > DstRes (Type, Idx,
     * OptID=ctrlID) into parser and returns DstRes for the caller to fill. Unlike the custom
     * header, prio is always written as a number.
     */
    public static Node formatCommonRequestHeader(XMLParser parser, String domainRoad, int prio, String epid, String ctrlID, String resType, int resIdx)
    {
        Node Msg = parser.addTag2("Msg", "Name", "CUCommonMsgReq", 
                "DomainRoad", domainRoad);
        Node Cmd = parser.add_tag_parent(Msg, "Cmd", "Type", 
                "CTL", "Prio", String.valueOf(prio), "EPID", epid);
        Node DstRes = parser.add_tag_parent(Cmd, "DstRes", "Type",
                resType, "Idx", String.valueOf(resIdx), "OptID",
                ctrlID);
        return DstRes;
    }
    
    /**
     * 解析通用请求响应数据包
     * @param nodes 传入Msg节点，成功时返回Param节点
     * @param ctrlID 期望的命令id
     */
    public static int parseCommonResponse(Node[] nodes, String ctrlID, String resType, int resIdx)
    {
        // nodes is in/out: nodes[0] holds Msg on entry and is replaced by Param only on success
        // (return 0). A non-zero numeric NUErrorCode or ErrorCode is returned as is; a non-numeric
        // one prints a stack trace and ends in ERR_UNKNOWN. ERR_UNKNOWN also covers a missing Cmd,
        // NUErrorCode, DstRes, ErrorCode or Param and an OptID not equal to ctrlID, leaving
        // nodes[0] unchanged.
        final int ERR_UNKNOWN = 0x00004004;
        
        final int ERR_NO_ERROR = 0;
        Node Msg = nodes[0];
        Node Cmd = XMLParser.FindSubNode_1(Msg, "Cmd");
        if(Cmd != null)
        {
            String nu_error = XMLParser.GetAttrVal(Cmd, "NUErrorCode");
            if(nu_error != null)
            {
                if(!nu_error.equals("0"))
                {
                    try
                    {
                        return Integer.parseInt(nu_error);
                    }
                    catch(NumberFormatException e)
                    {
                        e.printStackTrace();
                    }
                }
                else    // noerror
                {
                    Node DstRes = XMLParser.FindSubNode_1(Cmd, "DstRes");
                    if(DstRes != null)
                    {
                        String optID = XMLParser.GetAttrVal(DstRes, "OptID");
                        // ctrlID must be non-null; a missing OptID yields null here and fails the
                        // match.
                        if(!ctrlID.equals(optID))
                        {   // 信令校验失败
                            return ERR_UNKNOWN;
                        }
                        
                        String errorCode = XMLParser.GetAttrVal(DstRes, "ErrorCode");
                        if(errorCode != null)
                        {
                            if(!errorCode.equals("0"))
                            {
                                try
                                {
                                    return Integer.parseInt(errorCode);
                                }
                                catch(NumberFormatException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            else    // noerror
                            {
                                Node Param = XMLParser.FindSubNode_1(DstRes, "Param");
                                if(Param != null)
                                {
                                    nodes[0] = Param;
                                    return ERR_NO_ERROR;
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return ERR_UNKNOWN;
    }
    
    /**
     * Writes Msg (CUCustomMsgReq) > Cmd (CTL, OptID=ctrlID) and appends Prio and EPID, with prio
     * -1 passed as null; returns Cmd so the caller adds the body under it.
     */
    public static Node formatCustomRequestHeader(XMLParser parser, int prio, String epid, String ctrlID)
    {
        Node msg = parser.addTag("Msg", "Name", "CUCustomMsgReq");
        Node cmd = parser.add_tag_parent(msg, "Cmd", 
                "Type", "CTL", "OptID", ctrlID);
        parser.appendAttrValues(cmd, "Prio", prio == -1 ? null : String.valueOf(prio), "EPID", epid);
        
        return cmd;
    }
    
    /**
     * Same checks as parseCommonResponse but without a DstRes level: OptID is read from Cmd, and
     * on success nodes[0] becomes the Cmd node itself; other paths return the numeric NUErrorCode
     * or ERR_UNKNOWN.
     */
    public static int parseCustomResponseHeader(Node[] nodes, String ctrlID)
    {
        final int ERR_UNKNOWN = 0x00004004;
        
        final int ERR_NO_ERROR = 0;
        Node Msg = nodes[0];
        Node Cmd = XMLParser.FindSubNode_1(Msg, "Cmd");
        if(Cmd != null)
        {
            String nu_error = XMLParser.GetAttrVal(Cmd, "NUErrorCode");
            if(nu_error != null)
            {
                if(!nu_error.equals("0"))
                {
                    try
                    {
                        return Integer.parseInt(nu_error);
                    }
                    catch(NumberFormatException e)
                    {
                        e.printStackTrace();
                    }
                }
                else    // noerror
                {
                    String optID = XMLParser.GetAttrVal(Cmd, "OptID");
                    if(ctrlID.equals(optID))
                    {       // 信令校验成功
                        nodes[0] = Cmd;
                        return ERR_NO_ERROR;
                    }
                }
            }
        }
        
        return ERR_UNKNOWN;
    }
    
    /**
     * Always marks the user online. SourcePort must be a decimal integer; a missing or non-numeric
     * value makes Integer.parseInt throw NumberFormatException to the caller.
     */
    public static CRUser parseOnlineUser(Node node)
    {
        CRUser user = new CRUser();
        user.mOnline = true;
        user.mCUID = XMLParser.GetAttrVal(node, "CUID");
        user.mIdentity = XMLParser.GetAttrVal(node, "Identity");
        user.mClientType = XMLParser.GetAttrVal(node, "ClientType");
        user.mOnlineDateTime = XMLParser.GetAttrVal(node, "OnlineDateTime");
        user.mSourceIP = XMLParser.GetAttrVal(node, "SourceIP");
        user.mSourcePort = Integer.parseInt(XMLParser.GetAttrVal(node, "SourcePort"));
        user.mValidationType = XMLParser.GetAttrVal(node, "ValidationType");
        return user;
    }
}
