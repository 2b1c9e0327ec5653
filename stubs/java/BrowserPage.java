/*
 * Stand-in for the browser page and its Java Plug-in, which hosted the applet and can't be had
 * here. It creates WebMessenger, gives it its <param> values (AppletStub, code base
 * http://localhost/), runs init(), start(), stop() and destroy(), and is the page's JavaScript
 * window: each call the applet makes to the page is printed as name(args) and recorded. Each line
 * of standard input is one JavaScript call on the applet: a public method's name and its
 * arguments, separated by spaces.
 *
 * Run: java --limit-modules java.se -cp target/classes BrowserPage NAME=VALUE ...
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BrowserPage extends netscape.javascript.JSObject implements AppletStub, AppletContext {

    static {
        // Lets new URL("javascript:...") be made; such URLs only go to showDocument.
        URL.setURLStreamHandlerFactory(protocol -> !"javascript".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                throw new IOException("javascript: URLs run only on the page");
            }
        });
    }

    /** Each call the applet made to the page, as name(args). */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    private final Map<String, String> parameters = new HashMap<>();
    private final URL codeBase;
    private final WebMessenger applet;

    /** Loads the applet with the given NAME=VALUE parameters and runs init() and start(). */
    public BrowserPage(String... params) throws IOException {
        for (String param : params) {
            int eq = param.indexOf('=');
            parameters.put(param.substring(0, eq), param.substring(eq + 1));
        }
        codeBase = new URL("http://localhost/");
        // Applet's constructor refuses a headless JVM; no window is opened.
        System.setProperty("java.awt.headless", "false");
        applet = new WebMessenger();
        applet.setStub(this);
        applet.init();
        applet.start();
    }

    /** Runs one JavaScript call on the applet, such as "recv 2000", and returns its result. */
    public Object callApplet(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        for (Method method : WebMessenger.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(words[0]) || types.length != args.length) {
                continue;
            }
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length && values != null; i++) {
                if (types[i] == String.class) {
                    values[i] = args[i];
                } else if (types[i] == int.class && args[i].matches("-?\\d+")) {
                    values[i] = Integer.valueOf(args[i]);
                } else {
                    values = null;
                }
            }
            if (values != null) {
                return method.invoke(applet, values);
            }
        }
        throw new NoSuchMethodException(line);
    }

    /** Runs stop() and destroy(), as the browser did when the page was left. */
    public void close() {
        applet.stop();
        applet.destroy();
    }

    @Override
    public Object call(String methodName, Object[] args) {
        String call = methodName + "(" + String.join(", ", Arrays.stream(args).map(String::valueOf)
                .toArray(String[]::new)) + ")";
        System.out.println(call);
        calls.add(call);
        return null;
    }

    @Override
    public void showDocument(URL url) {
        String code = url.toExternalForm();
        if (code.startsWith("javascript:")) {
            call(code.substring("javascript:".length(), code.indexOf('(')), new Object[0]);
        }
    }

    @Override
    public void showDocument(URL url, String target) {
        showDocument(url);
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public URL getDocumentBase() {
        return codeBase;
    }

    @Override
    public URL getCodeBase() {
        return codeBase;
    }

    @Override
    public String getParameter(String name) {
        return parameters.get(name);
    }

    @Override
    public AppletContext getAppletContext() {
        return this;
    }

    @Override
    public void appletResize(int width, int height) {
    }

    @Override
    public AudioClip getAudioClip(URL url) {
        return null;
    }

    @Override
    public Image getImage(URL url) {
        return null;
    }

    @Override
    public Applet getApplet(String name) {
        return null;
    }

    @Override
    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(List.of(applet));
    }

    @Override
    public void showStatus(String status) {
        System.out.println("status: " + status);
    }

    @Override
    public void setStream(String key, InputStream stream) {
    }

    @Override
    public InputStream getStream(String key) {
        return null;
    }

    @Override
    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }

    public static void main(String[] args) throws Exception {
        BrowserPage page = new BrowserPage(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                try {
                    System.out.println("-> " + page.callApplet(line));
                } catch (Exception e) {
                    System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
                }
            }
        }
        page.close();
    }
}
