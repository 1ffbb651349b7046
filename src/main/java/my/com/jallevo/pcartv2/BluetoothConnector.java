package my.com.jallevo.pcartv2;

// print_summary_report keeps a field of BluetoothConnector.BluetoothSocketWrapper; nothing else of it is used
public class BluetoothConnector {

    public interface BluetoothSocketWrapper {
    }
}
