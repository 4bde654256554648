/*
 * Stand-in for the Java Plug-in's netscape.javascript.JSObject (LiveConnect), a browser host that
 * can't be had. Outside a browser there is no page window: getWindow fails with JSException, as
 * the plug-in did for an applet it did not host.
 */
package netscape.javascript;

import java.applet.Applet;

/**
 * Only getMember and eval are here; the real class also has call, setMember and removeMember.
 */
public abstract class JSObject {

    public static JSObject getWindow(Applet applet) throws JSException {
        throw new JSException("no browser window for " + applet.getClass().getName());
    }

    public abstract Object getMember(String name) throws JSException;

    public abstract Object eval(String script) throws JSException;
}
