/*
 * A java.net.Socket subclass that adds no behaviour; its constructor only creates an unconnected
 * socket.
 */
package util;

import java.net.Socket;

public class CRSocket2 extends Socket
{
    public CRSocket2()
    {
        super();
    }

}
