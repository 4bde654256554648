/*
 * Stand-in for Netscape's capabilities API (netscape.security), a browser host that can't be had.
 * Only what the project's Target classes name: a granted privilege is an opaque value.
 */
package netscape.security;

public class Privilege {
}
