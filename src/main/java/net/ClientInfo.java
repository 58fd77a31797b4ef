package net;

/**
 * Where a request came from and the path it asked for (URL-decoded, without the query).
 */
public class ClientInfo {
	public String hostName;
	public int port;
	public String path;
}
