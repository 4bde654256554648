package app.util;

/**
 * Owner of Link nodes.
 */
public final class LinkList {
}
