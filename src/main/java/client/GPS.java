package client;

/**
 * GPS resource of a peer unit; its stream carries the unit's positions.
 */
public class GPS extends ClientRes {
	private static final long serialVersionUID = 1L;

	GPS() {
		// Each resource class sets its type once, in its constructor.
		resType = GPS;
	}
}
