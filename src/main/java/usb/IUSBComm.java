/*
 * The native USB layer as the handlers use it; usb.USBComm implements it.
 */
package usb;

public interface IUSBComm {

    /**
     * The ids of the devices found, each followed by '#'.
     */
    public String findUSBDevices();

    public byte[] sendCommand(String usbID, String command);

    public boolean setUseCRC(int useCRC);

    public void closeUSBPort(String usbID);

}
