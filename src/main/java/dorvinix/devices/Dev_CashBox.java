/*
 * Unlocks the cash box through a new DevGpio, treating a negative native result as failure and any
 * other result as success.
 */
package dorvinix.devices;

public class Dev_CashBox {
	public boolean UnLock(){
		DevGpio dev = new DevGpio();
	    int ret = dev.CashBox_Unlock();
	    if(ret < 0){
	    	return false;
	    }
	    else{
	    	return true;
	    }
	}
}
