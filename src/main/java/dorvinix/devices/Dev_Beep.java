/*
 * Beeps for mtime through a new DevGpio, reporting a negative native result as false and any other
 * result as true.
 */
package dorvinix.devices;

public class Dev_Beep {
	public boolean Beep(long mtime){
		DevGpio dev = new DevGpio();
	    int ret = dev.Beep(mtime);
	    if(ret < 0){
	    	return false;
	    }
	    else{
	    	return true;
	    }
	}
}
