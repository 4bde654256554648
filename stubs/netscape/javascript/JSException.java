/*
 * Stand-in for the Java Plug-in's netscape.javascript (LiveConnect), a browser host that can't be
 * had. JDK 17's jdk.jsobject lacks JSObject.getWindow(Applet), so the build leaves that module
 * out (--limit-modules) and uses these classes.
 */
package netscape.javascript;

public class JSException extends RuntimeException {

    /**
     * Only the message constructor is here; the real class also has a no-argument one.
     */
    public JSException(String message) {
        super(message);
    }
}
