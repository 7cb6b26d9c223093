/*
 * Abstract base for the nodes of a resource tree. Each node keeps a parent link and an ordered
 * child list, and addChild, setChild and the removal helpers change that list. The parent link is
 * kept in step when a child is added or set. compareTo gives the display order for sorting.
 * nextStep and prevStep walk the tree in pre-order, using each parent's child list and indexOf.
 * Subclasses supply id() and findById, which setChild and findInputVideo depend on.
 */
package client;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Logger;

/*
 * 资源树节点基类，维护父子结点关系
 */
public abstract class ClientNode implements Serializable, Comparable<ClientNode>
{
	private final static long serialVersionUID = 1L;

	public transient static byte STT_BEFORE_REQUESTED = 0;
	public transient static byte STT_ERROR = 1;
	public transient static byte STT_FETCHED = 2;
		
    /**
     * setChild returns this when a child with the same id() is replaced in place; it returns 0
     * when a child is appended and -1 for null input.
     */
    public final static transient int ERROR_REPLACE = 1;
    
    /**
     * resType values that the type filters in getChildren, getBrothers, removeChildren and
     * hasChild match against.
     */
    public final transient static String SG         = "SG";
    public final transient static String ENC        = "ENC";
    public final transient static String WENC       = "WENC";
    public final transient static String GPS        = "GPS";
    public final transient static String SC         = "SC";
    public final transient static String ODL        = "ODL";
    public final transient static String LOGIC_GROUP= "LOGICGROUP";
    public final transient static String OA	        = "OA";
    public final transient static String IA	        = "IA";
    public final transient static String PTZ        = "PTZ";
    public final transient static String DOMAIN     = "DOMAIN";
    
    /**
     * Also resType values; findInputVideo builds ids with IV, and cleanNull removes children typed
     * NULL.
     */
    public final transient static String SELF = "SELF";
    public final transient static String IV   = "IV";
    public final transient static String NULL = "NULL";
    
    public final static int ERROR_SUCCESS = 0;
    public final static String RES_TYPE_IV = IV;
    public final static String RES_TYPE_SELF = SELF;
    public final static String RES_TYPE_GPS = GPS;
    public final static String RES_TYPE_LOGICGROUP = LOGIC_GROUP;
    
 ////////////////////////////////////////////////////////////////
 // 节点公共属性
    
    public final static transient String Name         = "Name";
    public final static transient String Desc         = "Desc";
    public final static transient String Enable       = "Enable";
    public final static transient String Online       = "Online";
    public final static transient String ModelName    = "ModelName";
    public final static transient String ModelType    = "ModelType";
    public final static transient String Latitude     = "Latitude";
    public final static transient String Longitude    = "Longitude";
    public final static transient String Description  = "Description";
    public final static transient String HardwareVersion = "HardwareVersion";
    public final static transient String SoftwareVersion = "SoftwareVersion";
    public final static transient String Immitted     = "Immitted";
    public final static transient String ManufactureID   = "ManufactureID";
    
    
 ////////////////////////////////////////////////////////////////
 // 内存组织属性
    
    protected  ClientNode father;
    
    /**
     * resType drives every type filter below. enable and online start as "1", which enable() and
     * online() read as true; any other text, null included, reads as false.
     */
    protected String resType;
    public  String  resIdx;
    public  String  name;
    public  String	desc;
    public  String  latitude;
    public  String  longitude;
    public 	String 	modelName;
    public 	String 	modelType;
    public 	String 	enable = "1";
    public 	String  online = "1";
    public 	String 	immitted;
    public 	String 	manufactureID;
    public 	String 	softwareVersion;
    public 	String 	hardwareVersion;
    
    /**
     * A plain field, separate from ClientRes.puid(), which takes the value from the parent
     * PeerUnit instead.
     */
    public String puid;


	/**
	 * Its order is the display order that nextStep and prevStep walk. children() hands out this
	 * live list, so a caller who adds to it directly does not set father.
	 */
	protected ArrayList<ClientNode> children = new ArrayList<ClientNode>();
  
    
    public ArrayList<ClientNode> children()
    {
    	return children;
    }
    
    /**
     * Appends with no duplicate check, unlike setChild, which replaces a child that has the same
     * id().
     */
    public void addChild(ClientNode in)
    {
    	children.add(in);
    	in.father = this;
    }
    
    /**
     * Same as addChild, but the new child goes first, so it becomes the first node nextStep visits
     * below this one.
     */
    public void addChild_0(ClientNode in)
    {
    	children.add(0, in);
    	in.father = this;
    }
    
    public abstract String id();
    
    public ClientNode father()
    {
    	return father;
    } 
    
    public boolean hasParent()
    {
    	return (father!=null);
    }
    
    public boolean hasChild()
    {
    	return !children.isEmpty();
    }
    
    
    //实现ClientNode比较
    @Override
    public int compareTo( ClientNode another) 
    {
		// Domain nodes sort after all other kinds, and logic groups after every non-domain kind;
		// each group is ordered by name within itself. Comparing a DomainNode with a LogicGroup
		// gives 1, so the domain goes last.
		int result=1;

		if(another instanceof DomainNode && this instanceof DomainNode)
		{
			
			result=strCompare(this.name,another.name);			
		}
		else if(this instanceof DomainNode)
		{
			result=1;
		}
		else if(another instanceof DomainNode)
		{
			result=-1;
		}
		else if(another instanceof LogicGroup && this instanceof LogicGroup)
		{
			result=strCompare(this.name,another.name);
		}
		else if(this instanceof LogicGroup)
		{
			result=1;           
		}
		else if(another instanceof LogicGroup)
		{
			result=-1;
		}	
		else if(another instanceof PeerUnit && this instanceof PeerUnit)
		{
			// Between PeerUnits, online ones come first; among units with the same state, WENC
			// units come first, and name decides the rest. For example, an online unit against an
			// offline one gives -1.
			if(this.online()==another.online())
			{
				if(((PeerUnit) this).isWENC()==((PeerUnit) another).isWENC())
				{
					result=strCompare(this.name, another.name);
				}
				else if(!((PeerUnit) this).isWENC()&&((PeerUnit) another).isWENC())
				{
					result=1;
				}
				else if(((PeerUnit) this).isWENC()&&!((PeerUnit) another).isWENC())
				{
					result=-1;
				}
			}
			else if(this.online()&&!another.online())
			{
				result=-1;
			}
			else if(!this.online()&&another.online())
			{
				result=1;
			}
		}
		else
		{
			// Any other pair, such as a PeerUnit against a resource, is ordered by name only.
			result=strCompare(this.name, another.name);
		}		
		return result;
    }
    
    
   /**
    * Names whose first character is CJK or CJK/fullwidth punctuation sort after all other names.
    * Two names in the same class are compared lowercased with a Chinese-locale Collator. Example:
    * "abc" vs "中心" gives p1=false and p2=true, so the result is -1. When both names fall in the
    * same class, both must be non-null, because toLowerCase is called on them.
    */
   public static int strCompare(String a , String b)
   {
	   int result=1;
	   boolean p1=isNotLetter(a);
	   boolean p2=isNotLetter(b);
    	if(p1==p2)
    	{    		
    		Collator chinaCollator = Collator.getInstance(Locale.CHINA);
    		result=chinaCollator.compare(a.toLowerCase(), b.toLowerCase());
    	}
    	else
    	{
    		result=p1?1:-1;
    	}
       return result;
   }
    
           
    // 首字符为中文或中文标点时返回true
    private static boolean isNotLetter(String ch) 
    {  
    	// Only the first character is tested. A null or empty string returns false, so it sorts
    	// with names that start with a letter.
    	boolean result=false;  
    	if (ch == null || ch.length() == 0)   
    	{
    		return false;   
    	}
    	char  c= ch.charAt(0);  
    	Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);  
    	if (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
    		 ||ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS)
    	{  
    		result=true;    //"字"是中文，则返回true  
    	}
    	else   //否则，判断是不是中文标点  
    	{  
    		// This wider set also accepts CJK Extension A, general punctuation, CJK symbols and
    		// punctuation, and halfwidth/fullwidth forms.
    		if (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
    			|| ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
    			|| ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
    			|| ub == Character.UnicodeBlock.GENERAL_PUNCTUATION
    			|| ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
    			|| ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS)
    		{  
    			result=true;  
    		}   
    	}  	   
    	return result;  
    } 
    
    
   
    
   
    public String type()
    {
    	return resType;
    }
    
    public String name()
    {
    	return name;
    }    
   
    
    // 是否可用 
    public boolean enable()
    {
    	return "1".equals(enable);
    }
    
    // 是否在线
    public boolean online()
    {
    	return "1".equals(online);
    }
    
    abstract public ClientNode findById(String rid);
    
    
    // 获取域路径  
    public String getDomainRoad()
    {
    	// Returns desc of this node if it is a DomainNode, else desc of the nearest DomainNode
    	// ancestor, or "" when no ancestor is a domain.
    	return (this instanceof DomainNode) ? desc : father!=null ? father.getDomainRoad() : "";
    }
    
     
    /*==========================   操作通用的children的方法   ========================== */
    
    // 设置子节点: -1=错误(未修改), 1=子结点替换, 0=新增子结点
    public int setChild(ClientNode in)
    {
    	// Linear search by id(). A match is replaced at the same index, so display order is kept.
    	// Example: for children with ids [A,B], input B replaces index 1 and returns 1, while
    	// input C is appended and returns 0.
    	int nRet = -1;
    	if( in != null )
    	{
    		int i   = 0;
    		int num = children.size();
    		for( ; i<num ; ++i )
    		{
    			ClientNode clientNode = children.get(i);
    			if( clientNode.id().equals(in.id()) )
    			{
    				// 直接替换到该位置
    				in.father = this;
    				children.set(i, in); 	
    				nRet = ERROR_REPLACE;
    				break;
    			}
    		}
    		// i reaches num only when the loop ended without finding a match.
    		if( i==num )
    		{
    			children.add( in );
    			in.father = this;
    			nRet = 0;
    		}
    	}
        return nRet;
    }
    
    
    // 获取指定类型的子结点列表
    public ArrayList<ClientNode> getChildren(String resType)
    {
    	ArrayList<ClientNode> result = new ArrayList<ClientNode>();
    	for (ClientNode clientNode : children) 
    	{
			if( clientNode.type().equals(resType) )
			{						
				result.add(clientNode);
			}
		}
    	return result;
    }
    
    // 获取指定类型的子结点列表
    // 是否要查询在线节点
    // 是否要查询可用节点
    public ArrayList<ClientNode> getChildren(String resType, boolean bAddTargetOnly, boolean bAddEnableOnly)
    {
    	// The enable filter runs before the online filter. With both flags false this returns the
    	// same list as getChildren(resType).
    	ArrayList<ClientNode> result = new ArrayList<ClientNode>();
    	for (ClientNode clientNode : children) 
    	{
			if( clientNode.type().equals(resType) )
			{
				boolean bAdd = true;
				if (bAdd && bAddEnableOnly)
				{
					bAdd = clientNode.enable();
				}
				
				if (bAdd && bAddTargetOnly)
				{
					bAdd = clientNode.online();
				}
				
				if (bAdd)
				{
					result.add(clientNode);
				}
			}

		}

    	return result;
    }
    
    // 给定resType, 获取兄弟结点列表
    public ArrayList<ClientNode> getBrothers( String resType )
    {
    	// Returns null when there is no parent, whereas the PeerUnit overload below returns an
    	// empty list. This node is left out by identity.
    	ClientNode father = father(); 
    	if( father != null )
    	{
	    	ArrayList<ClientNode> brothers = new ArrayList<ClientNode>();
	    	ArrayList<ClientNode> children = father.children();
	    	
	    	int num = children.size();
	    	for( int i=0; i<num; ++i )
	    	{
	    		ClientNode child = children.get(i);
	    		if( child.resType.equals(resType) && child != this )
        		{						
        			brothers.add( child );
        		}
	    	}
	    	return brothers;
    	}
    	return null;
    }
    
    /*==========================   操作peerunit的方法   ========================== */
    // 本单元仅使用peerunit，给定modelType, 获取兄弟结点列表
    public ArrayList<PeerUnit> getBrothers( String modelType , boolean isOnlyOnline)
    {
    	ClientNode father = father(); 
    	ArrayList<PeerUnit> brothers = new ArrayList<PeerUnit>();
    	if( father != null )
    	{
	    	ArrayList<ClientNode> children = father.children();
	    	
	    	int num = children.size();
	    	for( int i=0; i<num; ++i )
	    	{
	    		ClientNode child = children.get(i);
	    		// resType is compared by reference, so only siblings whose resType holds the SELF
	    		// constant itself match. Such siblings must have a non-null modelType.
	    		if( child.resType == PeerUnit.SELF && child.modelType.equals(modelType) && child != this )
        		{	
        			if(!isOnlyOnline)
        			{
        				brothers.add( (PeerUnit)child );
        			}
        			else
        			{
        				if(child.online())
        				{
        					brothers.add( (PeerUnit)child );
        				}
        			}
	    		}
	    	}
	    	return brothers;
    	}
    	Logger.getLogger("ClientNode").info("no father !");
    	return brothers;
    }

    public void removeChildren(String resType)
    {
    	// Types are matched by reference, as in hasChild. Removed children keep their father link.
    	Iterator<ClientNode> it = children.iterator();
    	while( it.hasNext() )
    	{
    		ClientNode node = it.next();
    		if( node.resType == resType )
    		{
    			it.remove();
    		}
    	}
    }
    
    
    // 是否存在指定类型的子结点
    public boolean hasChild(String resType)
    {
    	// Scans every child, matching resType by reference.
    	boolean hasChild = false;
    	for (ClientNode child:children()) 
    	{
			if (child.type() == resType)
			{
				hasChild = true;
			}
		} 
		return hasChild;
    }
    

    // 移除NULL类型的子结点
    public void cleanNull()
    {
    	removeChildren( NULL );
    }
    
    abstract public void cleanChildren();
    
    

    // 查找输入视频对象
    public InputVideo findInputVideo(String puid, String ivResIdx)
    {
    	// Example: puid "P1" with index "0" looks up id "IV(P1-0)". The result is null if findById
    	// finds nothing.
    	String tmpID = ClientRes.generateId(puid, IV, ivResIdx);
    	return (InputVideo)findById(tmpID);
    }   
    
    // 前进到下一结点
 	public ClientNode nextStep() 
 	{
		ClientNode node = null;
 			 		
 		// Pre-order step: go down to the first child, else to the next sibling. For a last child
 		// it climbs to the first ancestor that has a next sibling, and yields null past the root.
 		if (!this.isLeaf()) 
 		{
 			node = children.get(0);
 		} 
 		else 
 		{
 			if (this.father == null) 
 			{
 				node = null;
 			} 
 			else 
 			{
 				// indexOf uses equals, which ClientRes overrides to compare type and id, so the
 				// first equal sibling's index is used.
 				int myIndex = father.children().indexOf(this);
 				if (myIndex == father().children().size() - 1) 
 				{
 					for (ClientNode up = father; node == null && up != null; up = up.father)
 						node = next(up);
 				} 
 				else
 				{
 					node = father.children().get(myIndex + 1);
 				}
 			}
 		}
 		return node;
	}
 	
    // 前进到上一结点
 	public ClientNode prevStep()
 	{
		// For a first child, the step back goes to the parent. Otherwise it goes to the previous
		// sibling, or to that sibling's deepest last descendant if it has children. The root logs
		// and yields null.
		ClientNode node = null;
 		
 		if ( father == null )
 			Logger.getLogger("PREV").info("null");
 		else {
 		int myIndex = father.children().indexOf(this);
 		if (myIndex == 0) {
 			node = father;
 		} else {
 			node = father.children().get(myIndex - 1);
 			if (!node.isLeaf()) {
 				node = node.lastLeafNode();
 			}
 		}
 		}

 		return node;
		
 	}
 	
 
 	// 取当前节点的显示下一节点
 	public static ClientNode next(ClientNode item)
 	{
 		// Yields null for the root and for a last child. nextStep calls this while climbing
 		// ancestors.
 		ClientNode node = null;
		if (item.father != null) 
		{
			int myIndex = item.father.children().indexOf(item);
			if (myIndex != item.father.children().size() - 1)
			{
				node = item.father.children().get(myIndex + 1);
			}
		}
		return node;
	}

	// 取当前节点的显示上一节点
 	public static ClientNode prev(ClientNode item) 
	{
		// Yields null for the root and for a first child.
		ClientNode node = null;
		if (item.father != null) 
		{
			int myIndex = item.father.children().indexOf(item);
			if (myIndex != 0)
			{
				node = item.father.children().get(myIndex - 1);
			}
		}
		return node;
	}
    
	// 返回当前节点的最后一个末级显示节点
 	private ClientNode lastLeafNode() 
	{
		// Follows the last child down recursively until it reaches a node without children.
		if (!this.isLeaf()) 
		{
			return children.get(children.size() - 1).lastLeafNode();
		}
		else 
		{
			return this;
		}
	}
	
	// 判断当前节点是否是末级显示节点 
 	public boolean isLeaf()
    {
        return isLeafNode(this);
    }
    
	// 判断指定节点是否是末级显示节点
 	public static boolean isLeafNode(ClientNode node) 
    {
    	// A leaf here means an empty child list, whatever the node's type.
    	return node.children().isEmpty();
    }
    
 	// 设置父结点
    public void setParent(ClientNode root) 
    {
    	// Only sets the link. The node is not added to root's children, whereas addChild and
    	// setChild do both.
    	this.father = root; 
    	
    }
    
    @Override
    public String toString() 
    {
    	return this.name;
    };
}
