/*
 * Gives Java access to a native library named "USBDevice", which is loaded once when the class is
 * initialised. Registering vid/pid pairs, finding devices, sending commands, setting CRC mode and
 * closing ports are all native methods. The no-argument findUSBDevices delegates to findAllUSBs
 * and returns the '#'-separated id string that callers split.
 */
package usb;

public class USBComm implements IUSBComm {

    static {
	// If the library cannot be found on java.library.path, loading throws UnsatisfiedLinkError and
	// the class cannot be used.
	System.loadLibrary("USBDevice");
    }
    
    public native String findUSBDevices(int vid, int pid);

    public native boolean addVidPid(int vid, int pid);
    
    public native String findAllUSBs();

    @Override
    public native byte[] sendCommand(String usbID, String command);
    
    @Override
    public native boolean setUseCRC(int useCRC);
    
    @Override
    public native void closeUSBPort(String usbID);
    

    @Override
    public String findUSBDevices(){
	return findAllUSBs();
    }

    
    /**
     * Manual check: registers id pairs, turns CRC on, sends "^P006QPI\r" to the first device found
     * and prints every reply byte except the last.
     */
    public static void main(String[] args) {
	USBComm usb = new USBComm();
	usb.addVidPid(1637,20833);
	usb.addVidPid(0x2E66,0x100);
	usb.addVidPid(0x2E66,0x101);
	usb.addVidPid(0x2E66, 0x102);
	usb.setUseCRC(1);
	// If no device is found and the string is empty, split returns a single "" element, so
	// value[0] is "".
	String[] value = usb.findUSBDevices().split("#");
	System.out.println("value="+value[0]);
	
	String qs = "^P006QPI\r";
	
	
        StringBuilder sb = new StringBuilder();
        byte[] bytes = usb.sendCommand(value[0], qs);
        
        System.out.println("bytes.length:"+bytes.length);
        
        int ch;
        for(int i=0;i<bytes.length-1;i++){
            ch = bytes[i];
            System.out.println("------ch-----:"+ch);
            sb.append((char) ch);
        }
        System.out.println("value="+sb);
    }

}
