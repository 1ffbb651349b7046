package my.com.jallevo.pcartv2;

/**
 * How the vice screen reads the data field of a Data packet. Gson writes the constant's name, so
 * the packet carries "dataModel":"TEXT".
 */
public enum DataModel {
    TEXT
}
