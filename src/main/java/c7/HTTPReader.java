package c7;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import common.E;
import util.XMLParser;

/**
 * Reads a redirect answer: an HTTP head, then an XML body whose Redirect element has a child
 * carrying ErrorCode and Addr="ip:port".
 */
public class HTTPReader
{
    public int mErrorCode;
    public String mAddr;
    public int mPort;

    /**
     * @return 0 when the answer was read (mErrorCode then tells whether the redirect was
     *         granted), 24684 without an XML body, 24687 when it is not a good redirect
     */
    public int Parse(String httpResponse)
    {
        // The body starts at the XML declaration, and everything before it is treated as the HTTP
        // head.
        int xml = httpResponse.indexOf("<?xml");
        if (xml == -1)
            return E.eRedirect_NoContentLength;
        byte[] body = httpResponse.substring(xml).getBytes();
        NodeList nodes = XMLParser.ParseBuffer(body, 0, body.length);
        Node redirect = null;
        for (int i = 0; nodes != null && i < nodes.getLength(); i++)
        {
            // When several Redirect nodes appear, the last one is used.
            if (nodes.item(i).getNodeName().equals("Redirect"))
                redirect = nodes.item(i);
        }
        if (redirect == null)
            return E.eRedirect_XML;
        mErrorCode = util.CommonMethod.parseInt(XMLParser.GetAttrVal_Chid(redirect, "ErrorCode"), 0);
        // A refused redirect still counts as read. Addr is not read then, so mAddr and mPort keep
        // their earlier values.
        if (mErrorCode != 0)
            return 0;
        String addr = XMLParser.GetAttrVal_Chid(redirect, "Addr");
        int colon = addr == null ? -1 : addr.indexOf(':');
        if (colon == -1)
            return E.eRedirect_XML;
        mAddr = addr.substring(0, colon);
        mPort = util.CommonMethod.parseInt(addr.substring(colon + 1), -1);
        return mPort < 0 ? E.eRedirect_XML : 0;
    }
}
