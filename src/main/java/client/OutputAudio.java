package client;

/**
 * Audio output (speaker) of a peer unit: a call speaks to it one way, a talk both ways.
 */
public class OutputAudio extends ClientRes {
	private static final long serialVersionUID = 1L;

	public enum OARendMode {
		Call, Talk
	}

	public OARendMode rendMode = OARendMode.Talk;

	OutputAudio() {
		resType = OA;
	}
}
