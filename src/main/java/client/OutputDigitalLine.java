/*
 * Represents a digital output line of a peer unit and reads its connection status as a
 * configuration option, sent through CRClient to the parent PeerUnit.
 */
package client;

import java.util.ArrayList;
import java.util.List;

import util.XMLParser;

public class OutputDigitalLine extends ClientRes
{

	public static final String CFG_ODL_ConnectStatus = "CFG_ODL_ConnectStatus";
	private static final long   serialVersionUID     = 1L;

	enum ODLStatus
	{
		High, Low, Pulse;
	}

	private ODLStatus	mStatus				= ODLStatus.High;
	private byte		mODLStatusFetchedStatus	= 0;

	public OutputDigitalLine()
	{
		resType = "ODL";
	}

	public int queryConnectionStatus()
	{
		List<ConfigInfo> cis = new ArrayList<ConfigInfo>();
		ConfigInfo ci = new ConfigInfo();
		ci.mPUID = puid();
		ci.mResType = "ODL";
		ci.mResIdx = this.resIdx;
		ci.mOptID = CFG_ODL_ConnectStatus;
		cis.add(ci);

		int result = CRClient.singleton().getConfigInfo(cis, (PeerUnit) this.father);
		if(result == ERROR_SUCCESS)
		{
			// The reply's Value attribute maps 0 to High, 1 to Low and 2 to Pulse; other numbers
			// leave mStatus unchanged, and a non-numeric value throws NumberFormatException.
			String value = XMLParser.GetAttrVal(ci.mConfigValue, "Value");
			int iValue = Integer.parseInt(value);
			switch(iValue)
			{
			case 0:
				mStatus = ODLStatus.High;
				break;
			case 1:
				mStatus = ODLStatus.Low;
				break;
			case 2:
				mStatus = ODLStatus.Pulse;
				break;
			default:
				break;
			}
		}
		return result;
	}

}
