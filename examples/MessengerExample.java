/*
 * One short example of the client library com.alvotro.ms: a client that sends itself a message
 * with two attachments through the MBus server on localhost (here, the stand-in MBusServer).
 *
 * Run: java -cp target/classes examples/MessengerExample.java [port]
 */
import com.alvotro.ms.Flags;
import com.alvotro.ms.MBusServiceHelper;
import com.alvotro.ms.Messenger;
import java.util.Arrays;

public class MessengerExample {
    public static void main(String[] args) throws Exception {
        // The optional first argument sets the server port; without it the library's default port
        // is used.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : MBusServiceHelper.MSG_DEFAULT_PORT;
        String clientId = MBusServiceHelper.getClientDeviceIPId();
        String serviceId = MBusServiceHelper.getServiceDeviceIPId("Example service");
        System.out.println("client ID " + clientId + ", service ID " + serviceId);

        // No message sink and no external session are passed, and the messages are fetched with
        // recv further down.
        Messenger messenger = new Messenger("localhost", port, null, null, "Messenger example");
        messenger.setRetryOptions(3, 1000);
        int ctx = Flags.Context_Class.DEVICE;
        int evt = Flags.Event_Class.STATUS;
        int lvl = Flags.Data_Processing_Level.LVL0;
        // The subscription is keyed on this client's own ID, so the message below is routed back
        // to this same client, since it is built with the same ID and class values.
        Messenger.Message subscription = messenger.new Message(ctx, evt, lvl, clientId);
        messenger.subscribe(subscription);

        Messenger.Message message = messenger.new Message(ctx, evt, lvl, clientId, "hello from " + serviceId);
        message.addAttachment("text", "some text".getBytes());
        message.addAttachment("bytes", new byte[] {1, 2, 3});
        messenger.send(message);

        // Waits for the message to come back, with 5000 as the limit; attachments are indexed from
        // 0 in the order they were added.
        Messenger.Message received = messenger.recv(5000);
        System.out.println("received: " + received.body);
        for (int i = 0; i < received.getAttachmentCount(); i++) {
            System.out.println("  attachment " + received.getAttachmentDescriptor(i) + ": "
                    + Arrays.toString(received.getAttachment(i)));
        }
        for (Messenger.Subscription s : messenger.subscriptionList()) {
            System.out.println("subscription " + s.Spec.getDevID() + " by " + s.Subscriber);
        }
        // Unsubscribing takes the same Message that was used to subscribe.
        messenger.unsubscribe(subscription);
        messenger.close();
    }
}
