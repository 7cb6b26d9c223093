package client;

/**
 * Audio output (speaker) of a peer unit: rendMode Call starts a one-way call to it, any other
 * value (null by default) a two-way talk.
 */
public class OutputAudio extends ClientRes {
	private static final long serialVersionUID = 1L;

	public enum OARendMode {
		Call
	}

	/**
	 * Null by default, which means a two-way talk. Only Call starts a one-way call.
	 */
	public OARendMode rendMode;

	OutputAudio() {
		resType = OA;
	}
}
