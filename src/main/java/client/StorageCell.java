package client;

/**
 * Storage cell (SC) of a platform storage unit: files are queried with CTL_SC_QueryFiles.
 */
public class StorageCell extends StorageRes {
	private static final long serialVersionUID = 1L;

	/**
	 * Package-private, so only this package creates storage cells.
	 */
	StorageCell() {
		resType = SC;
	}
}
