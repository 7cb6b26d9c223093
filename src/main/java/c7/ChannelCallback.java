/*
 * Receives assembled packages and errors from a channel; the reply to createError() decides
 * whether DC7 retries a failed connection.
 */
package c7;

import java.nio.ByteBuffer;

public interface ChannelCallback
{
    static final int FRAMES_OVERFLOW_IGNORE = 0;
    static final int FRAMES_OVERFLOW_WAIT = 1;
    
    int onPakageFetched(CRChannel channel, ByteBuffer buffer);
    
    int createError(CRChannel channel, int errCode);
    
    void onErrorFetched(CRChannel channel, int errCode);
    
}
