package client;

/**
 * Audio input (microphone) of a peer unit.
 */
public class InputAudio extends ClientRes {
	private static final long serialVersionUID = 1L;

	/**
	 * Package-private: only classes in this package create audio inputs.
	 */
	InputAudio() {
		resType = IA;
	}
}
