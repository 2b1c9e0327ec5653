/*
 * Exposes a message client to the hosting web page as an applet whose public methods page scripts
 * can call. init reads applet parameters for host, port, mode, session and callbacks, builds the
 * Messenger, optionally subscribes, then starts it; destroy closes it. Calls to send, subscribe
 * and unsubscribe arrive either as one "|"-separated string or as separate strings. They are
 * parsed to integers, wrapped in a Message and forwarded to the Messenger, and failures are logged
 * and reported as false or null rather than thrown. In NONBLOCKING mode an inner sink passes
 * incoming messages and connect or disconnect events to named JavaScript functions.
 */
import java.applet.Applet;
import java.net.MalformedURLException;
import java.net.URL;

public class WebMessenger extends Applet {

    private static final long serialVersionUID = -6558226155539882744L;
    /**
     * Created once in init and used by every send, receive and subscription method; it is null
     * until init runs, which recv, destroy and isConnected check for.
     */
    private com.alvotro.ms.Messenger messenger = null;
    /**
     * Stays null unless CLIENT_MODE is NONBLOCKING; it is handed to the Messenger constructor, so
     * it must exist before the Messenger is built.
     */
    private WebMessageSink sink = null;
    private String serverHost = null;
    /**
     * init resets this to the same default before reading SERVER_PORT, so an unparsable value
     * leaves the default in place.
     */
    private int serverPort = com.alvotro.ms.MBusServiceHelper.MSG_DEFAULT_PORT;
    private boolean isDebugOn = false;
    /**
     * Set only in NONBLOCKING mode, so the automatic subscription in init happens only then.
     */
    private String subscriptionString;

    /**
     * Splits on "|" into exactly fieldsCount slots; missing fields stay null, and more tokens than
     * slots throw ArrayIndexOutOfBoundsException, which every caller catches. StringTokenizer
     * skips empty fields, so "1||3" yields two tokens, not three. Example: "1|2|4|7|id|hi" with
     * fieldsCount 6 fills all six slots.
     */
    private static String[] stringToArray(String msg,int fieldsCount) {
        // tokenize string
        java.util.StringTokenizer st = new java.util.StringTokenizer(msg,"|");
        String[] fields = new String[fieldsCount];
        int tokenInd = 0;
        while(st.hasMoreTokens()) {
            fields[tokenInd++] = st.nextToken();
        }
        return fields;
    }

    public WebMessenger() {

    }

    /**
     * The order matters: the sink must exist before the Messenger constructor receives it, the
     * subscription is opened before start(), and the page's ready callback fires last, after the
     * Messenger has started.
     */
    @Override
    /**
     * Init Messenger
     */
    public void init()
    {
        super.init();

        // Read applet parameters
        isDebugOn = Boolean.parseBoolean(getParameter("DEBUG"));
        // parseBoolean gives false for a missing parameter or any value other than "true" in any
        // case, so this prints only when DEBUG is true.
        debug("debug is on");

        // Server host
        serverHost = getParameter("SERVER_HOST");
        // Without SERVER_HOST, the host the applet's code was loaded from is used.
        if (serverHost == null) {
            serverHost = getCodeBase().getHost();
        }
        debug("SERVER_HOST=" + serverHost);
        
        // Server port
        serverPort = com.alvotro.ms.MBusServiceHelper.MSG_DEFAULT_PORT;
        String strPort = getParameter("SERVER_PORT");
        if (strPort != null) {
            try {
                // A non-numeric SERVER_PORT keeps the default and is only logged; no range check
                // is made, so "70000" is accepted as is.
                serverPort = Integer.parseInt(strPort);
            } catch (NumberFormatException e) {
                log("Error: parameter SERVER_PORT is invalid. " +
                    "Use default SERVER_PORT=" + serverPort);
            }
        }
        debug("SERVER_PORT=" + serverPort);

        // Web sink
        String param = getParameter("CLIENT_MODE");
        // Only the exact, case-sensitive value NONBLOCKING creates a sink; any other value, or
        // none, leaves sink null.
        if (param != null && param.equals("NONBLOCKING")) {
            sink = new WebMessageSink();
            subscriptionString = getParameter("SUBSCRIPTION");
        }

        // Messenger's client session ID
        String sessionId = getParameter("SESSION");
        
        // Create messenger
        messenger = new com.alvotro.ms.Messenger(serverHost, serverPort, sink, sessionId);
        // Subscribe and start receiver if applet works in non-blocking mode
        if (subscriptionString != null) {
            // A failed subscription is logged but does not prevent the Messenger from being
            // started.
            if (!subscribe(subscriptionString)) {
                log("start() - failed to open subscription for \"" + subscriptionString + "\"");
            }
        }
        messenger.start();

        // Callback when applet is ready
        param = getParameter("CALLBACK_ONAPPLETREADY");
        if (param != null) {
            debug("onAppletReady()");
            try {
                // The callback runs by navigating to a javascript: URL, so a parameter value of
                // "ready" becomes javascript:ready().
                URL url = new URL("javascript:" + param + "()");
                getAppletContext().showDocument(url);
            } catch (MalformedURLException ex) {
                log("start() - error calling JS function " 
                        + param + ": " + ex.getMessage());
            }
        }
    }

    @Override
    /**
     * Destroy Messenger
     */
    public void destroy() {
        // Guards against destroy being called when init never created the Messenger.
        if (messenger != null) {
            messenger.close();
        }
    }

    public void log(String string) {
        // Public so page scripts can write to the same console; a null argument is printed as the
        // text "null".
        System.out.println("[WebMessenger] " + (string==null?"null":string));
    }
    
    private void debug(String string) {
        if (isDebugOn) {
            System.out.println("[WebMessenger]DEBUG: " + string);
        }
    }
    
    public com.alvotro.ms.Messenger.Message createMessage(int ctxType, int evtType, int procLev) {
        // Inner-class creation ties the Message to this applet's Messenger; calling this before
        // init throws NullPointerException because messenger is null.
        return messenger.new Message(ctxType, evtType, procLev);
    }

    public com.alvotro.ms.Messenger.Message createMessage(int ctxType, int evtType, int procLev, int messageID) {
        return messenger.new Message(ctxType, evtType, procLev, messageID);
    }

    /**
     * Recv() - get message from Queue.
     */
    public com.alvotro.ms.Messenger.Message recv(int timeoutms) {
        com.alvotro.ms.Messenger.Message msg = null;
        // Returns null both before init and when the receive throws, so a null result alone does
        // not say which case occurred.
        if (messenger == null) {
            System.err.print("Messenger was not created yet..\n");
            return null;
        }
        try {
            msg = messenger.recv(timeoutms);

        } catch (Exception e) {
            System.err.print(e.getMessage() + "\n");
        }
        return msg;
    }
    /**
     * Send() - send a message.
     */
    public void send(String msgFields) {
        try {
            // Expects six fields in the order context, event, level, message ID, device ID, body,
            // e.g. "1|2|4|7|id|hi"; a body containing "|" creates a seventh token and the send is
            // abandoned with a log entry.
            String[] queryFields = stringToArray(msgFields, 6);
            send(queryFields[0],queryFields[1],queryFields[2],queryFields[3],
            queryFields[4],queryFields[5]);
        } catch (Exception e) {
            log("send() - Error" + e.getMessage());
        }
    }

    public void send(String ctxType, String evType, String proLev,String msgID, String devIPID, String body){
        // The builder is filled only when debugging, avoiding the string work otherwise.
        if (isDebugOn) {
            StringBuilder sb = new StringBuilder("send(): ");
            sb.append(" ctxType="); sb.append(ctxType);
            sb.append(" evtType="); sb.append(evType);
            sb.append(" procLvl="); sb.append(proLev);
            sb.append(" messageID="); sb.append(msgID);
            sb.append(" devID="); sb.append(devIPID);
            sb.append(" body="); sb.append(body);
            debug(sb.toString());
        }
        try {
            // A non-numeric value in any of the first four fields throws NumberFormatException,
            // which is logged, and nothing is sent.
            send(messenger.new Message(Integer.parseInt(ctxType), Integer.parseInt(evType),
                    Integer.parseInt(proLev), Integer.parseInt(msgID), devIPID, body));
        } catch (Exception e) {
            log("send() - Error" + e.getMessage());
        }
    }

    public void send(com.alvotro.ms.Messenger.Message msg) {
        try {
            // Exceptions from sending are logged and not passed on, so callers receive no error
            // signal.
            messenger.send(msg);

        } catch (Exception e) {
            log("send() - Error" + e.getMessage());
        }
    }

    /**
     * Subscribe() - subscribe to messages.
     */
    public boolean subscribe(String msgFields) {
        try {
            // Four fields: context, event, level, device ID, e.g. "1|2|4|id".
            String[] queryFields = stringToArray(msgFields, 4);
            return subscribe(queryFields[0],queryFields[1],queryFields[2],queryFields[3]);
        } catch (Exception e) {
            log("subscribe() - Error" + e.getMessage());
        }
        return false;
    }

    public boolean subscribe(String ctxType, String evtType, String proLev, String devIdIp) {
        if (isDebugOn) {
            debug("subscribe():"
                    + " ctxType=" + ctxType
                    + " evtType=" + evtType
                    + " procLvl=" + proLev
                    + " devIdIp=" + devIdIp);
        }
        try {
            com.alvotro.ms.Messenger.Message msg =
                    messenger.new Message(Integer.parseInt(ctxType), Integer.parseInt(evtType),
                    Integer.parseInt(proLev), devIdIp);
            // Returns the Messenger's own result; any parse or subscription exception yields false
            // instead.
            return messenger.subscribe(msg);
        } catch (Exception e) {
            log("subscribe() - Error" + e.getMessage());
        }
        return false;
    }

    /**
     *  Unsubscribe() - unsubscribe to messages.
     */
    public boolean unsubscribe(String msgFields) {
        // Uses the same four-field layout as subscribe, but errors go to standard error instead of
        // through log().
        try {
            String[] queryFields = stringToArray(msgFields, 4);
            return unsubscribe(queryFields[0],queryFields[1],queryFields[2],queryFields[3]);
        } catch (Exception e) {
            System.err.print(e.getMessage() + "\n");
        }
        return false;
    }

    public boolean unsubscribe(String ctxType, String evtType, String proLev, String devIdIp) {
        try {
            com.alvotro.ms.Messenger.Message msg = messenger.new Message(Integer.parseInt(ctxType),
                    Integer.parseInt(evtType), Integer.parseInt(proLev), devIdIp);
            return messenger.unsubscribe(msg);
        } catch (Exception e) {
            System.err.print(e.getMessage() + "\n");
        }
        return false;
    }

    
    public boolean isConnected() {
        // False before init has created the Messenger.
        return messenger != null && messenger.isConnected();
    }
    
    
    
    /**
     * Non-blocking message receiver.
     * Obtained messages are passed to JS via callback function
     * notifyMethodName(Message msg)
     */
    class WebMessageSink implements com.alvotro.ms.Messenger.MessageSink {
        /**
         * JavaScript window of the page hosting this applet, obtained once when the sink is built;
         * every callback goes through it.
         */
        private netscape.javascript.JSObject jsObject = null;
        private String mNotifyMethodName;
        private String onConnectCallback;
        private String onDisconnectCallback;

        /**
         * Constructed inside init, so the applet parameters are readable; the connect and
         * disconnect callbacks stay null when their parameters are absent, and those events then
         * reach only the debug output.
         */
        WebMessageSink() {
            jsObject = netscape.javascript.JSObject.getWindow(WebMessenger.this);
            onConnectCallback = getParameter("CALLBACK_ONCONNECT");
            onDisconnectCallback = getParameter("CALLBACK_ONDISCONNECT");

            mNotifyMethodName = getParameter("CALLBACK_NAME");
            if (mNotifyMethodName == null) {
                // Default JavaScript function name used when CALLBACK_NAME is absent.
                mNotifyMethodName = "on_new_message";
            }
        }

        @Override
        public void on_new_message(com.alvotro.ms.Messenger.Message msg) {
            if (isDebugOn) {
                debug("New message: " + msg.getDevID() 
                        + " " + msg.ctxType 
                        + "." + msg.evtType 
                        + "." + msg.procLvl 
                        + " Body: " + msg.body);
            }
            // The Message object itself is handed to the page function as its single argument.
            invokeJSCallback(mNotifyMethodName, new Object[]{msg});
        }

        @Override
        public void on_connect() {
            debug("on_connect()");
            if (onConnectCallback != null) {
                invokeJSCallback(onConnectCallback, null);
            }
        }

        @Override
        public void on_disconnect(String msg) {
            debug("on_disconnect(): " + msg);
            if (onDisconnectCallback != null) {
                // The disconnect text received from the Messenger is passed as the single
                // argument.
                invokeJSCallback(onDisconnectCallback, new Object[] {msg});
            }
        }

        @Override
        public void on_send_error(com.alvotro.ms.Messenger.Message msg) {
        }

        private void invokeJSCallback(final String methodName,
                final Object[] args) {
            // JSObject.call receives an empty array rather than null for callbacks without
            // arguments.
            final Object[] arguments = (args == null ? new Object[0] : args);
            // Errors from a missing or failing page function are caught and logged, so they never
            // propagate back into the Messenger that invoked the sink.
            try {
                jsObject.call(methodName, arguments);
            } catch (Exception e) {
                log(methodName + "() - Error " + e.getMessage());
            }
        }

    }

}
