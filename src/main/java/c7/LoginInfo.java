package c7;

/**
 * What a channel logs in with: the address, the token and channel fields of a data channel,
 * the password hash and unit parameters of a control channel.
 */
public class LoginInfo
{
    public String addr;
    public int port;
    public String token;
    public String chID;
    public String chData;
    /**
     * A redirect's address is ignored when set; only its port is taken.
     */
    public boolean isFixAddr;
    /**
     * MD5 of the password, 16 bytes.
     */
    public byte[] binPswHash;
    /**
     * Set for a control channel, which logs in with the hash and these parameters instead of the
     * token fields.
     */
    public PUParam param;
}
