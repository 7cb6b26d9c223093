package c7;

import java.nio.ByteBuffer;

import common.MessageHead;
import util.DES;
import util.XMLParser;

/**
 * Control packages of a peer unit's channel: the 28-byte MessageHead of a direct connection,
 * then the body (the XML, a NUL, zeros up to a multiple of 8), DES-encrypted when asked.
 */
public class NCAssist
{
    /**
     * @param msgType 1 request, 2 response, 4 report; -1 builds a keepalive (no data, no key)
     * @return the package, positioned at 0
     */
    public static ByteBuffer buildPackage(int tran, int msgType, boolean crypt, byte[] data, byte[] key)
    {
        MessageHead head = new MessageHead(false);
        int headLen = NC7.MSG_HEAD_LEN;
        if (msgType == -1)
        {
            ByteBuffer ka = ByteBuffer.allocate(headLen);
            // A keepalive is the head alone, with a body length of 0.
            head.build_head(ka, false, (byte) 2, (byte) 1, tran, 0, (byte) 5, null);
            ka.flip();
            return ka;
        }
        // The body is the XML plus its NUL, rounded up to a multiple of 8 for DES: 13 data bytes
        // give (13+1+7)/8*8 = 16.
        int len = (data.length + 1 + 7) / 8 * 8;
        ByteBuffer pack = ByteBuffer.allocate(headLen + len);
        head.build_head(pack, crypt, (byte) 1, (byte) msgType, tran, len, (byte) 5, null);
        // The bytes after the data stay zero from allocate, which gives the NUL and the padding.
        pack.put(data);
        // clear() sets the position to 0 and the limit to capacity, so the whole package is
        // returned.
        pack.clear();
        if (crypt)
        {
            // Only the body is encrypted. The head before it stays plain.
            pack.position(headLen);
            DES.encrypt(pack, key);
            pack.clear();
        }
        return pack;
    }

    /**
     * @return the report of the unit's parameters, sent as a message of type 4
     */
    public static String createRptString(PUParam param)
    {
        XMLParser parser = new XMLParser();
        parser.setEncoder("utf-8");
        org.w3c.dom.Node msg = parser.addTag1("Msg", "Name", "PURpt");
        org.w3c.dom.Node p = parser.add_tag_parent(msg, "Param");
        for (java.util.Map.Entry<String, String> e : param.fields.entrySet())
            parser.appendAttrValues(p, e.getKey(), e.getValue());
        return parser.toString();
    }

    public static boolean isLegal(ByteBuffer head)
    {
        MessageHead h = new MessageHead(false);
        return MessageHead.parse_head(head, h) == 0 && h.assertBasic();
    }

    public static boolean isKeepAlive(ByteBuffer head)
    {
        MessageHead h = new MessageHead(false);
        MessageHead.parse_head(head, h);
        return h.packageType == 2;
    }

    public static int getMsgLength(ByteBuffer head)
    {
        return MessageHead.getMsgLen(head.array(), 0, head.limit());
    }
}
