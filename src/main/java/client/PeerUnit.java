/*
 * Represents a peer unit in the resource tree: it holds basic device fields, GPS data and
 * ClientRes children, loads those children once through CRClient and caches the outcome in a fetch
 * flag that cleanChildren resets. Resources are looked up by ids built from the unit's puid, and
 * copyBasicInformation lets a freshly fetched unit take over a local unit's descriptive fields.
 */
package client;

import common.GpsdataInfo;

import java.io.Serializable;
import java.util.Iterator;

import util.CommonMethod;

public class PeerUnit extends ClientNode implements Serializable
{

	private static final long	serialVersionUID	= 3095387448586917831L;

	public String				remark				= "";
	public static final String	Remark				= "Remark";

	private GpsdataInfo			gpsdataInfo;
	private byte resesFetchedstatus;
	
	
	protected PeerUnit()
	{
		super();
		resType = "SELF";
	}

	public String puid()
	{
		return puid;
	}

	@Override
	public void cleanChildren()
	{
		resesFetchedstatus = STT_BEFORE_REQUESTED;
		children.clear();
	}

	public boolean gpsEnable()
	{
		return online() && enable() && hasChild(RES_TYPE_GPS);
	}

	public boolean isFixedPoint()
	{
		// 181 is passed as the fallback value and a result of 181 counts as no coordinate, so the
		// unit is fixed only when both latitude and longitude yield another number.
		double lat = CommonMethod.parseDouble(latitude, 181);
		double lon = CommonMethod.parseDouble(longitude, 181);
		return lat != 181 && lon != 181;
	}

	public boolean isWENC()
	{
		return "WENC".equals(modelType);
	}

	/**
	 * returns the GPS child, or null if there is none
	 */
	public GPS getGps()
	{
		for(ClientNode clientNode : children)
			if(clientNode.resType == RES_TYPE_GPS)
			{
				return (GPS) clientNode;
			}
		return null;
	}

	public GpsdataInfo getGpsdataInfo_fixed()
	{
		return gpsdataInfo;
	}

	public void setGpsdataInfo(GpsdataInfo gpsdataInfo)
	{
		this.gpsdataInfo = gpsdataInfo;
	}

	public int getPeerUnitRes()
	{
		int nRet;
		// After one successful fetch the server is not asked again until cleanChildren or
		// setResourcesFetch changes the flag; a failed fetch leaves it unset so the next call
		// retries.
		if(resesFetchedstatus == STT_FETCHED)
		{
			nRet = ERROR_SUCCESS;
		}
		else
		{
			CRClient client = CRClient.singleton();
			nRet = client.getPeerUnitRes(this);
			if(nRet == ERROR_SUCCESS)
			{
				resesFetchedstatus = STT_FETCHED;
			}
		}
		return nRet;
	}
	
	public byte getChildrenFetchedStatus()
	{
		return resesFetchedstatus;
	}
	
	public void setResourcesFetch(byte status)
	{
		resesFetchedstatus = status;
	}

	public static ClientNode skeleton()
	{
		return new PeerUnit();
	}

	public static String generateId(String puid)
	{
		return String.format("%s(%s)", RES_TYPE_SELF, puid);
	}

	@Override
	public String id()
	{
		return generateId(puid);
	}

	@Override
	public ClientNode findById(String id)
	{
		String puid = ClientRes.puidFromId(id);
		// Only direct children are searched, and only when the puid embedded in the id matches
		// this unit.
		if(this.puid.equals(puid))
		{
			for(ClientNode node : children())
			{
				ClientRes res = (ClientRes) node;
				String resId = res.id();
				if(resId.equals(id)) return res;
			}
		}
		return null;
	}
	
	public void copyBasic(PeerUnit src)
	{
		copyBasicInformation(src, this);
	}
	
	public static void copyBasicInformation(PeerUnit src,PeerUnit dst)
	{
		// Copies the listed fields from src onto dst; children, puid, remark and GPS data are left
		// as they were.
		dst.immitted = src.immitted;
		dst.longitude = src.longitude;
		dst.latitude = src.latitude;
		dst.resType = src.resType;
		dst.resIdx = src.resIdx;
		dst.name = src.name;
		dst.desc = src.desc;
		dst.enable = src.enable;
		dst.online = src.online;
		dst.modelName = src.modelName;
		dst.modelType = src.modelType;
		dst.manufactureID = src.manufactureID;
		dst.hardwareVersion = src.hardwareVersion;
		dst.softwareVersion = src.softwareVersion;
	}
	
	public int initByCommonDesc()
	{
		CRClient client = CRClient.singleton();
		if(client.isPlatform()) throw new RuntimeException("平台不支持此命令！");
		return client.getPeerUnit(this);
	}
}
