package nc;

/**
 * The client event callbacks (as CRClient.EventCallback) plus delivery of a fetched response
 * slice and its transaction number.
 */
public interface NCCallback
{
	boolean isHandleEvent();

	void onEventFetched(byte[] data, int offset, int length, int tran);

	public void onResponseFetched(byte[] response, int offset, int length, int tran);
}
