/*
 * Models a logical grouping of video inputs as a tree: a group (isNode false) holds sub-nodes, and
 * a node holds sub-nodes plus InputVideo entries. Children are fetched lazily through CRClient and
 * tracked by per-level and whole-subtree fetch flags, which cleanChildren resets. Fetched
 * InputVideo entries arrive as skeletons and are swapped for the matching objects already held
 * under DomainNode, fetching missing peer units in getChildren, so the tree reuses the domain's
 * objects linked back to this group. Ids combine the group index and, for nodes, the node index,
 * and findById walks the tree by parsing them.
 */
package client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LogicGroup extends ClientNode implements LogicGroupble
{
	private static final long	serialVersionUID		= -4434896528648135121L;

	/**
	 * Per-level flags record whether this object's own sub-nodes and InputVideo children are
	 * loaded; the all* pair marks a whole-subtree load, which also sets the per-level flags on
	 * every descendant group.
	 */
	private byte	nodeChildrenFetched     = STT_BEFORE_REQUESTED;
	private byte	ivChildrenFetched       = STT_BEFORE_REQUESTED;
	private byte	allNodeChildrenFetched  = STT_BEFORE_REQUESTED;
	private byte	allIvChildrenFetched    = STT_BEFORE_REQUESTED;

	public String	index;
	/**
	 * node_index defaults to "0" and is parsed by id() even for groups, where generateId ignores
	 * it; index has no default, so id() needs it set to an integer string.
	 */
	public String	node_index              = "0";
	/**
	 * True for a node, false for a top-level group; every new object is a node until
	 * setNode(false) is called.
	 */
	private boolean	isNode                  = true;

	public boolean isLogicGroupNode()
	{
		return isNode;
	}

	public String	lastRefreshTime;
	public String	refreshInterval;

	public LogicGroup()
	{
		super();
		resType = "LOGICGROUP";
	}

	@Override
	public void cleanChildren()
	{
		nodeChildrenFetched = STT_BEFORE_REQUESTED;
		ivChildrenFetched = STT_BEFORE_REQUESTED;
		allNodeChildrenFetched = STT_BEFORE_REQUESTED;
		allIvChildrenFetched = STT_BEFORE_REQUESTED;

		children.clear();
	}

	@Override
	public void addChild(ClientNode child)
	{
		// Appends at the end; the cast means a child that is not LogicGroupble fails with
		// ClassCastException.
		addChildAt(children.size(), (LogicGroupble) child);
	}

	public void addChildAt(int index, LogicGroupble node)
	{
		children.add(index, (ClientNode) node);
		// Sets the back-link each child type expects: father for a sub-group, setLogicGroupParent
		// for an InputVideo; other LogicGroupble types get none.
		if(node instanceof LogicGroup)
		{
			LogicGroup lg = (LogicGroup) node;
			lg.father = this;
		}
		else if(node instanceof InputVideo)
		{
			InputVideo iv = (InputVideo) node;
			iv.setLogicGroupParent(this);
		}
	}

	@Override
	public int setChild(ClientNode node)
	{
		int nRet = super.setChild(node);
		if(nRet != -1 && node instanceof InputVideo)
		{
			InputVideo iv = (InputVideo) node;
			iv.setLogicGroupParent(this);
		}
		return nRet;
	}

	public void setNode(boolean isNode)
	{
		this.isNode = isNode;
	}

	private static final int	LOGICGROUP_OFFSET	= 0;
	/**
	 * Every query asks for up to 2000 entries from offset 0; no further pages are requested.
	 */
	private static final int	LOGICGROUP_COUNT	= 2000;

	/**
	 * get all LogicGroupNode from server
	 * 
	 * @return 0 success, others failed;
	 */
	public int getAllLogicGroupNode()
	{
		int rst = ERROR_SUCCESS;
		if(allNodeChildrenFetched != STT_FETCHED)
		{
			// Whole-subtree loads are allowed only on a group; calling them on a node throws.
			if(isLogicGroupNode()) throw new RuntimeException(
					"this object should only be logicgroup, not node!");
			rst = CRClient.singleton().queryLogicGroupNodes(this, LOGICGROUP_OFFSET, LOGICGROUP_COUNT, true);
			if(rst == ERROR_SUCCESS)
			{
				setAllNodeChildrenFetchedStatus(STT_FETCHED);
			}
		}
		return rst;
	}

	/**
	 * get all InputVideo from server, then call replaceInputVideo(this) to
	 * put the local InputVideo objects in place of the fetched ones
	 * 
	 * @return 0 success, others failed;
	 */
	public int getAllInputVideo()
	{
		int rst = ERROR_SUCCESS;
		if(allIvChildrenFetched != STT_FETCHED)
		{
			if(isLogicGroupNode()) throw new RuntimeException(
					"this object should only be logicgroup, not node!");
			rst = CRClient.singleton().queryLogicGroupRes(this, LOGICGROUP_OFFSET, LOGICGROUP_COUNT, true);
			if(rst == ERROR_SUCCESS)
			{
				replaceInputVideo(this);
				setAllIvChildrenFetchedStatus(STT_FETCHED);
			}
		}
		return rst;
	}

	/**
	 * replace the InputVideo(skeleton) in lg and its sub groups with the
	 * InputVideo found in the domain, removing those not found
	 * 
	 * @param lg
	 */
	public static void replaceInputVideo(LogicGroup lg)
	{
		DomainNode domain = DomainNode.getInstance();
		// Walks backwards so removing index i does not shift entries not yet visited; a skeleton
		// with no domain match is dropped, and sub-groups are handled recursively.
		for(int i = lg.children.size() - 1; -1 < i; i--)
		{
			if(lg.children.get(i) instanceof InputVideo)
			{
				InputVideo skeleton = (InputVideo) lg.children.get(i);
				InputVideo iv = (InputVideo) domain.findById(skeleton.id());
				if(null == iv)
				{
					lg.children.remove(i);
				}
				else
				{
					lg.children.set(i, iv);
					iv.setLogicGroupParent(lg);
				}
			}
			else if(lg.children.get(i) instanceof LogicGroup)
			{
				LogicGroup child = (LogicGroup) lg.children.get(i);
				replaceInputVideo(child);
			}
		}
	}

	private void setAllIvChildrenFetchedStatus(byte stt)
	{
		setAllChildrenFetchedStatus(false, stt);
	}

	private void setAllNodeChildrenFetchedStatus(byte stt)
	{
		setAllChildrenFetchedStatus(true, stt);
	}

	private void setAllChildrenFetchedStatus(boolean isNode, byte stt)
	{
		if(isNode)
		{
			allNodeChildrenFetched = stt;
			nodeChildrenFetched = stt;
		}
		else
		{
			allIvChildrenFetched = stt;
			ivChildrenFetched = stt;
		}
		// Propagates to all descendant groups, so later getChildren calls on any of them skip the
		// server for that kind of child.
		for(ClientNode clientNode : children())
			if(clientNode instanceof LogicGroup)
			{
				LogicGroup lg = (LogicGroup) clientNode;
				lg.setAllChildrenFetchedStatus(isNode, stt);
			}
	}

	public int getChildren()
	{
		int nRet = ERROR_SUCCESS;
		// A group sets only nodeChildrenFetched here, so unless getAllInputVideo has run it always
		// reaches the else branch, where the inner flag check prevents a second sub-node query.
		if(STT_FETCHED == nodeChildrenFetched && STT_FETCHED == ivChildrenFetched )
		{
			nRet = ERROR_SUCCESS;
		}
		else
		{
			CRClient client = CRClient.singleton();
			
			if(!isLogicGroupNode()) // logic group: only sub nodes
			{
				if(nodeChildrenFetched != STT_FETCHED)
				{
					nRet = client.queryLogicGroupNodes(this, LOGICGROUP_OFFSET, LOGICGROUP_COUNT);
					if(nRet == ERROR_SUCCESS)
					{
						nodeChildrenFetched = STT_FETCHED;
					}
				}
			}
			else
			{
				if(nodeChildrenFetched != STT_FETCHED)
				{
					nRet = client.queryLogicGroupNodes(this, LOGICGROUP_OFFSET, LOGICGROUP_COUNT);
					if(nRet == ERROR_SUCCESS)
					{
						nodeChildrenFetched = STT_FETCHED;
					}
				}
				
				// InputVideo entries are loaded only if the sub-node step succeeded or was already
				// done.
				if(nRet == ERROR_SUCCESS && ivChildrenFetched != STT_FETCHED)
				{
					nRet = client.queryLogicGroupRes(this, LOGICGROUP_OFFSET, LOGICGROUP_COUNT);
					if(nRet == ERROR_SUCCESS)
					{
						// Skeletons with a local match are replaced in place; puids of the rest
						// are collected once each for a single getPeerUnitsRes request.
						ArrayList<Serializable> param = new ArrayList<Serializable>();
						for(int i = 0; i < children.size(); i++)
						{
							ClientNode node = children.get(i);
							if(node instanceof InputVideo)
							{
								InputVideo skeleton = (InputVideo) node;
								InputVideo localInputVideo = (InputVideo) DomainNode.getInstance().findById(skeleton.id());
								if(localInputVideo == null)
								{
									String puid = skeleton.puid();
									if(!param.contains(puid))
									{
										param.add(skeleton.puid());
									}
								}
								else
								{
									localInputVideo.setLogicGroupParent(this);
									children.set(i, localInputVideo);
								}
							}
						}

						if(!param.isEmpty())
						{
							// After the call param is read as a mix: entries still of type String
							// yielded nothing, so the puid is dropped and every InputVideo child
							// with it is removed; other entries are PeerUnit objects.
							nRet = CRClient.singleton().getPeerUnitsRes(param);
							if(nRet == ERROR_SUCCESS)
							{
								for(Iterator<Serializable> it = param.iterator(); it.hasNext();)
								{
									Serializable ser = it.next();
									if(ser instanceof String)
									{
										it.remove();
										String puid = (String) ser;
										for(Iterator<ClientNode> it_iv = children.iterator(); it_iv.hasNext();)
										{
											ClientNode clientNode = it_iv.next();
											if(clientNode instanceof InputVideo)
											{
												InputVideo iv = (InputVideo) clientNode;
												if(puid.equals(iv.puid()))
												{
													it_iv.remove();
												}
											}
										}
									}
									else
									{
										// A fetched unit takes the basic fields of the local unit
										// with the same id and then replaces it under that unit's
										// DomainNode parent; a unit missing locally throws.
										PeerUnit pu = (PeerUnit) ser;
										DomainNode domain = DomainNode.getInstance();
										PeerUnit puLocal = (PeerUnit) domain.findById(pu.id());
										if(puLocal == null) throw new RuntimeException(String.format("can't find pu(%s)in local", pu.id()));
										pu.copyBasic(puLocal);
										DomainNode father = (DomainNode) puLocal.father();
										father.setChild(pu);
									}
								}
								
								// Only PeerUnit entries remain in param; each InputVideo child,
								// visited backwards so removals are safe, is replaced by the
								// matching unit's resource with the same id, or removed if that
								// unit lacks it.
								for(int i=children.size()-1;-1<i;i--)
								{
									ClientNode clientNode = children.get(i);
									if(clientNode instanceof InputVideo)
									{
										for(Iterator<Serializable> it = param.iterator(); it.hasNext();)
										{
											PeerUnit pu = (PeerUnit) it.next();
											InputVideo iv = (InputVideo) clientNode;
											if(iv.puid().equals(pu.puid()))
											{
												InputVideo newIV = (InputVideo) pu.findById(iv.id());
												if(newIV == null)
												{
													children.remove(i);
												}
												else
												{
													children.set(i, newIV);
													newIV.setLogicGroupParent(this);
												}
											}
										}
									}
								}
							}
						}
					}

					// The InputVideo level counts as loaded only if every step succeeded;
					// otherwise the next call queries again.
					if(nRet == ERROR_SUCCESS)
					{
						ivChildrenFetched = STT_FETCHED;
					}
				}
			}
		}
		return nRet;
	}

	public static String generateId(boolean isLogicGroupNode, int groupId, int nodeId)
	{
		String id;
		if(isLogicGroupNode)
		{
			// Example: nodeId 5 in group 3 yields RES_TYPE_LOGICGROUP followed by "(3_5)"; group 3
			// itself yields "(3)".
			id = new StringBuilder().append(groupId).append("_").append(nodeId).toString();
		}
		else
		{
			id = new StringBuilder().append(groupId).toString();
		}
		return String.format("%s(%s)", RES_TYPE_LOGICGROUP, id);
	}

	@Override
	public String id()
	{
		// Parsing normalises the stored strings, so index "03" gives the same id as "3"; a
		// non-numeric index throws NumberFormatException.
		return generateId(isNode, Integer.parseInt(index), Integer.parseInt(node_index));
	}

	@Override
	public LogicGroupble lg_father()
	{
		return (LogicGroupble) father();
	}

	@Override
	public ClientNode findById(String id)
	{
		// The type is the text before the first '('; an id without '(' makes substring throw, and
		// unknown types return null.
		int index = id.indexOf('(');
		String resType = id.substring(0, index);
		return resType.equals(RES_TYPE_LOGICGROUP) //
				? findLogicGroup(id)
				: resType.equals(RES_TYPE_IV) //
						? findInputVideo(id)
						: null;
	}

	private LogicGroup findLogicGroup(String id)
	{
		LogicGroup node = null;
		// Only node ids, which contain '_', can match; group ids return null.
		int _index = id.indexOf('_');
		if(_index == -1) return null;

		// The group part is compared with this object's raw index string, so ids from other groups
		// are rejected without searching; direct sub-nodes are checked before their subtrees.
		String logicGroupId = id.substring(id.indexOf('(') + 1, _index); // parent group
		if(logicGroupId.equals(index))
		{
			List<ClientNode> subNodes = getChildren(RES_TYPE_LOGICGROUP); // find in children
			for(Iterator<ClientNode> it = subNodes.iterator(); it.hasNext();)
			{
				node = (LogicGroup) it.next();
				if(node.id().equals(id))
				{
					return node;
				}
			}

			for(Iterator<ClientNode> it = subNodes.iterator(); it.hasNext();)
			{
				node = (LogicGroup) it.next();
				LogicGroup theNode = node.findLogicGroup(id);
				if(null != theNode) return theNode;
			}
		}
		return null;
	}

	public InputVideo findInputVideo(String id)
	{
		InputVideo inputvideo = null;
		// A node searches its own InputVideo children; a group asks each sub-node in turn until
		// one finds the id.
		if(isNode)
		{
			List<ClientNode> subNodes = getChildren(RES_TYPE_IV);
			for(Iterator<ClientNode> it = subNodes.iterator(); it.hasNext();)
			{
				inputvideo = (InputVideo) it.next();
				String nodeID = inputvideo.id();
				if(id.equals(nodeID)) return inputvideo;
			}
		}
		else
		{
			List<ClientNode> subNodes = getChildren(RES_TYPE_LOGICGROUP);
			for(Iterator<ClientNode> it = subNodes.iterator(); it.hasNext();)
			{
				LogicGroup node = (LogicGroup) it.next();
				inputvideo = node.findInputVideo(id);
				if(inputvideo != null) return inputvideo;
			}
		}

		return null;
	}
}
