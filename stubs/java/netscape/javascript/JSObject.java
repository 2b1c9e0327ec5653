/*
 * Stand-in for the JSObject of the browser's Java Plug-in, which hosted the applet and can't be had
 * here. It holds only what WebMessenger calls. The host page (the stand-in BrowserPage) is the
 * applet's AppletContext and its JavaScript window at once, so getWindow returns that context.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

    /** Calls the JavaScript function methodName on this object with args. */
    public abstract Object call(String methodName, Object[] args);

    /** Returns the JavaScript window of the page that hosts applet. */
    public static JSObject getWindow(Applet applet) {
        return (JSObject) applet.getAppletContext();
    }
}
