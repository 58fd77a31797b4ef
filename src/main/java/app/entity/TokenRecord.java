/*
 * Plain data holder for one web client: its token, IP address, name and pass flag.
 */
package app.entity;

/** A web client's access token (table "token"); pass 1 = allowed. */
public class TokenRecord {
    public String id;
    public String token;
    public String ip;
    public String name;
    public int pass;
}
