package common;

/**
 * One GPS sample of a peer unit.
 */
public class GpsdataInfo {
}
