/*
 * Plain record of one online user's session attributes; the static helper only forwards the
 * caller's list to the client singleton and returns its count.
 */
package client;

import java.util.List;

public class CRUser
{
    public boolean mOnline;
    public String mCUID;
    public String mIdentity;
    public String mClientType;
    public String mOnlineDateTime;
    public String mSourceIP;
    public int mSourcePort;
    public String mValidationType;
    
    /**
     * 获取在线用户数
     * @return 在线用户数
     */
    public static int getOnlineUser(List<CRUser> vLocalOnlineUser)
    {
        return CRClient.singleton().getOnlineUser(vLocalOnlineUser);
    }
}
