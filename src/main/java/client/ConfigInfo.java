/*
 * Holds one configuration item for a resource, addressed by PUID, type and index, with an option
 * id and an XML value.
 */
package client;

import org.w3c.dom.Node;


public class ConfigInfo {

	
	public String mPUID;
	public String mResType;
	public String mResIdx;
	public String mOptID;
	public Node mConfigValue;
	/*
	 * return res id
	 */
	public String id()
	{
		return ClientRes.generateId(this.mPUID, this.mResType, this.mResIdx);
	}
}
