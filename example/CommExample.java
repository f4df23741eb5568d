/*
 * Example caller of the library, run with the Java source launcher (see README):
 * CommExample [NAME [BAUD [COMMAND [crc]]]]. It prints the device names found; given NAME it opens
 * that device at BAUD (2400 when left out), prints its name, sends COMMAND (with a CRC when the word
 * crc follows), prints the reply and closes.
 */
import cn.com.selberel.tool.communicate.CommConnector;
import cn.com.selberel.tool.communicate.CommunicateHandler;
import cn.com.selberel.tool.exception.CommunicateException;

public class CommExample {

	public static void main(String[] args) {
		CommConnector connector = CommConnector.getInstance();
		System.out.println("devices: " + connector.autoSearchLocalcomms());
		if (args.length == 0)
			return;
		CommunicateHandler handler = connector.connDeviceByName(args[0], args.length > 1 ? args[1] : "2400");
		if (handler == null) {
			System.out.println("no device " + args[0] + " was opened");
			return;
		}
		try {
			System.out.println("device: " + handler.getDeviceName());
			if (args.length > 2) {
				String reply = handler.excuteCommand(args[2], true, args.length > 3 && "crc".equals(args[3]));
				System.out.println("reply: " + reply);
			}
		} catch (CommunicateException e) {
			System.out.println(e.getMessage());
		} finally {
			connector.close();
		}
	}

}
