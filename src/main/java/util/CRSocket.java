/*
 * Wraps a java.nio SocketChannel and turns each channel exception into an int code, where 0 means
 * success and negative values are errors. open creates the channel and setBlock chooses its mode.
 * connect either blocks with a 10-second timeout or starts a non-blocking connect that
 * probe_connection then polls until it returns 0. Sending, receiving and selector registration go
 * through the same channel. Every method other than open, isOpen and close reads the channel
 * field, so open must have succeeded first.
 */
package util;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AlreadyConnectedException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ConnectionPendingException;
import java.nio.channels.IllegalBlockingModeException;
import java.nio.channels.IllegalSelectorException;
import java.nio.channels.NoConnectionPendingException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.UnsupportedAddressTypeException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CRSocket
{
	/**
	 * The one positive code: connect returns it when a connection attempt is already pending.
	 */
	public static final int NotYetConnected = 1;
	public static final int eSuccess = 0;
	public static final int eAsynchronousClose = -11;
	public static final int eClosedByInterrupt = -12;
	public static final int eAlreadyConnected = -13;
	public static final int eUnresolvedAddress = -14;
	public static final int eUnsupportedAddressType = -15;
	public static final int eSecurity = -16;
	public static final int eClosedChannel = -17;
	public static final int eNotYetConnected = -18;
	public static final int eIllegalBlockingMode = -19;
	public static final int eIllegalSelector = -20;
    public static final int eCancelledKey = -21;
    public static final int eIllegalArgument = -22;
    public static final int eBufferNullError = -23;
    public static final int eNoConnectionPending = -24;
    private static final int eOther = -25;
    /**
     * Also returned by open when the channel cannot be created.
     */
    public static final int eIOException = -107;
    
    public static Logger socketlog = Logger.getLogger("CRSocket");
    
  
    private SocketChannel socket = null;
    public CRSocket()
	{	
	}
	
	public int open()
	{
		try
		{
			socket = SocketChannel.open();
            socket.socket().setSoTimeout(3000);
			return eSuccess;
		} catch (IOException e)
		{
			// Left null on failure so that isOpen reports false.
			socket = null;
			return eIOException;
		}
	}
	
	public int open(boolean block)
	{
		int ret = open();
		if(ret == eSuccess)
		{
			ret = setBlock(block);
		}
		return ret;
	}
	
	public boolean isOpen() 
	{
		return (socket != null) && socket.isOpen();
	}
	public void close()
	{
		try
		{
			// The field is not cleared, so isOpen afterwards reports the closed channel state, and
			// any IOException from closing is dropped.
			if(socket != null)
			socket.close();
		} catch (IOException e)
		{
		}
	}
	public int setBlock(boolean block)
	{
		// Kept as the result when the channel is closed, because that catch does nothing.
		int result = eClosedChannel;
		try
		{
			socket.configureBlocking(block);
			result = eSuccess;
		} catch (ClosedChannelException e)
		{
		} catch (IOException e)
		{
			result = eIOException;
		}
		
		return result;
	}
	
	public int connect(SocketAddress	serAddr)
	{        
        int ret = eSuccess;
		try
		{
            // Blocking mode connects through the socket adaptor with a 10000 ms timeout;
            // non-blocking mode only starts the connect, and ret stays eSuccess even when the
            // result is false, so the caller must poll probe_connection.
            if (socket.isBlocking())
            {
                socket.socket().connect(serAddr, 10000);
            }
            else
			{
                boolean bRet = socket.connect(serAddr);
                socketlog.info("connect result:" + bRet);
            }
		} catch (ClosedByInterruptException e)
		{
			ret = eClosedByInterrupt;
		} catch (AsynchronousCloseException e)
		{
			ret = eAsynchronousClose;
		} catch (ClosedChannelException e)
		{
			ret = eClosedChannel;
		} catch (IOException e)
		{
            System.out.println(e.getMessage());
			ret = eIOException;
		} 
		catch(AlreadyConnectedException e)
		{
			ret = eAlreadyConnected;
		}
		catch (ConnectionPendingException e)
		{
			// An attempt already in progress is reported as positive NotYetConnected instead of an
			// error.
			ret = NotYetConnected;
		}
		catch (UnresolvedAddressException e)
		{
			ret = eUnresolvedAddress;
		}
		catch (UnsupportedAddressTypeException e)
		{
			ret = eUnsupportedAddressType;
		}
		catch (SecurityException e)
		{
			ret = eSecurity;
		} catch(Exception e)
		{
            socketlog.warning("CRSocket: connect " + e.getMessage());
			ret = eOther;
		}
        return ret;
	}
	/**
	 * Returns 0 once finishConnect reports the connection complete and eNotYetConnected while it
	 * is still in progress; eNoConnectionPending means connect was never started.
	 */
	public int probe_connection()
	{
		int ret = eSuccess;
		try
		{
			if(socket.finishConnect())
			{
				if(!socket.isConnected())
				{
					ret = eNotYetConnected;
				}
			}
			else
			{
				ret = eNotYetConnected;
			}
		} catch (NoConnectionPendingException e)
		{
			ret = eNoConnectionPending;
		} catch (ClosedByInterruptException e)
		{
			ret = eClosedByInterrupt;
		} catch (AsynchronousCloseException e)
		{
			ret = eAsynchronousClose;
		} catch (ClosedChannelException e)
		{
			ret = eClosedChannel;
		} catch (IOException e)
		{
			ret = eIOException;
		}
		return ret;
	}
	
	public boolean isConnected()
	{
		return socket.isConnected();
	}
	
	/**
	 * Keeps writing until all bytes that were remaining at entry are sent, for example 60 then 40
	 * of 100, and returns 0, or the first negative code with the partial count discarded; a write
	 * of 0 bytes just repeats the loop.
	 */
	public int send_total(ByteBuffer send) {
		int nRet = 0;
		int size = send.remaining();
		int cur_size;
		int send_size = 0;
		while (send_size != size) {
			cur_size = send(send);
			if (cur_size < 0) {
				nRet = cur_size;
				break;
			}
			send_size += cur_size;
		}
		return nRet;
	}
	
    public int send(ByteBuffer send) {
        // Stays the result when an asynchronous close is caught, since that catch is empty; a
        // closed channel returns -1 at once without logging.
        int ret = eAsynchronousClose;
        try {
            if (!socket.isOpen()) {
                return -1;
            }

            ret = socket.write(send);
        } catch (ClosedByInterruptException e) {
            ret = eClosedByInterrupt;
            Thread.currentThread().interrupt(); // set the interrupt status
        } catch (AsynchronousCloseException e) {
        } catch (ClosedChannelException e) {
            ret = eClosedChannel;
        } catch (IOException e) {
            ret = eIOException;
        } catch (NotYetConnectedException e) {
            ret = eNotYetConnected;
        }
        if (ret < 0) {
            socketlog.log(Level.WARNING, "send err! code = " + ret);
        }
        return ret;
    }
	
	public int send(String toServer)
	{
        int ret;
		// Encodes with the platform default charset; an empty string sends nothing and returns 0,
		// otherwise the result is what a single write returns, which may be fewer than all bytes.
		ret = toServer.getBytes().length;
		if(ret == 0)
		{
			ret = eSuccess;
		}
		else
		{ 
			ByteBuffer sendBuffer = ByteBuffer.allocate(ret);
			sendBuffer.put(toServer.getBytes());
			sendBuffer.flip();
			ret =send(sendBuffer);
		}
		return ret;
	}
	
	public int recv_total(Receiver recv)
	{
        int ret;
        // The Receiver is cleared before each call, so leftover data from an earlier receive does
        // not carry over.
        recv.clear();
        try
        {
            ret = recv.receive_total(socket);
        }
        catch(IOException e)
        {
            ret = eIOException;
            socketlog.warning("IOException :" + e.getMessage());

        }
        catch(NotYetConnectedException e)
        {
            ret = eNotYetConnected;
            socketlog.warning("NotYetConnectedException :" + e.getMessage());
        }
        if (ret < 0) {
            socketlog.log(Level.WARNING, "rcv err! code = " + ret);
        }
        return ret;
	}
	 public int recv(ByteBuffer rcvBuf) {
	        int ret;
	        try {
	            if (!socket.isOpen()) {
	                return -1;
	            }

	            // Returns -1 at end of stream, the same value as the closed-channel case above, so
	            // callers cannot tell the two apart.
	            ret = socket.read(rcvBuf);
	        } catch (ClosedByInterruptException e) {
	            ret = eClosedByInterrupt;
	            socketlog.warning("ClosedByInterruptException :" + e.getMessage());
	            Thread.currentThread().interrupt(); // set the interrupt status
	        } catch (AsynchronousCloseException e) {
	            ret = eAsynchronousClose;
	            socketlog.warning("AsynchronousCloseException :" + e.getMessage());
	        } catch (ClosedChannelException e) {
	            ret = eClosedChannel;
	            socketlog.warning("ClosedChannelException :" + e.getMessage());
	        } catch (IOException e) {
	            ret = eIOException;
	            socketlog.warning("IOException :" + e.getMessage());
	        } catch (NotYetConnectedException e) {
	            ret = eNotYetConnected;
	            socketlog.warning("NotYetConnectedException :" + e.getMessage());
	        }
	        if (ret < 0) {
	            socketlog.log(Level.WARNING, "rcv err! code = " + ret);
	        }
	        return ret;
	    }
	
	public int register(SelectionKey key, Selector sel, int ops)
	{
		int result = eClosedChannel;
		try
		{
			socket.register(sel, ops);
			result = eSuccess;
		} catch (ClosedChannelException e)
		{
		}catch (IllegalBlockingModeException e)
		{
			result = eIllegalBlockingMode;
		}catch (IllegalSelectorException e)
		{
			result = eIllegalSelector;
		}catch (CancelledKeyException e)
		{
            result = eCancelledKey;
        }catch(IllegalArgumentException e)
        {
            result = eIllegalArgument;
        }
		
		return result;
	}
	
	/**
	 * Registers the channel with the selector for the given interest set; the result stays
	 * eClosedChannel when the channel is closed, because that catch is empty. Selector
	 * registration needs non-blocking mode, otherwise eIllegalBlockingMode is returned.
	 */
	public int register(Selector sel, int ops)
	{
		int result = eClosedChannel;
		try
		{
			socket.register(sel, ops);
			result = eSuccess;
		} catch (ClosedChannelException e)
		{
		}catch (IllegalBlockingModeException e)
		{
			result = eIllegalBlockingMode;
		}catch (IllegalSelectorException e)
		{
			result = eIllegalSelector;
		}catch (CancelledKeyException e)
		{
            result = eCancelledKey;
        }catch(IllegalArgumentException e)
        {
            result = eIllegalArgument;
        }
		
		return result;
	}
}
