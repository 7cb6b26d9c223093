package client;

/**
 * Storage of a peer unit itself (SG): files are queried through CTL_SG_TransparenceCom.
 */
public class Storager extends StorageRes {
	private static final long serialVersionUID = 1L;

	/**
	 * Package-private, so only this package creates a unit's storage.
	 */
	Storager() {
		resType = SG;
	}
}
