/*
 * Wraps routines from the native DevGpio library, loaded once when the class loads, in public
 * methods that unlock a lock or a cash box and drive a beeper, each returning the native int
 * unchanged.
 */
package dorvinix.devices;

public class DevGpio {
    static {
        try {
            System.loadLibrary("DevGpio");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private native int ELockUnlock();
    private native int BeepOn();
    private native int BeepOff();
    /**
     * mtime is passed straight through to the native beep call.
     */
    private native int BeepBeep(long mtime);
    private native int CashBoxUnlock();
    public int ELock_Unlock(){
    	return ELockUnlock();
    }
    public int Beep_On(){
    	return BeepOn();
    }
    public int Beep_Off(){
    	return BeepOff();
    }
    public int Beep(long mtime){
    	return BeepBeep(mtime);
    }
    public int CashBox_Unlock() {
		return CashBoxUnlock();
	}
}
