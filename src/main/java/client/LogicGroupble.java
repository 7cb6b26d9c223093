package client;

/**
 * A node that can stand in a logic group tree: a domain, a logic group or a video input.
 */
public interface LogicGroupble {

	/**
	 * @return the node above this one in the logic group tree
	 */
	LogicGroupble lg_father();
}
