package nc;

import client.CRClient;

/**
 * Adds delivery of a fetched response slice and its error code to the client event callbacks.
 */
public interface NCCallback extends CRClient.EventCallback
{
	public void onResponseFetched(byte[] response, int offset, int length, int errorCode);
}
