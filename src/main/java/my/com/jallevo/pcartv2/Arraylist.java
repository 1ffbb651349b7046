/*
 * Holds one product's name, code, id and image int, which are set in the constructor and read
 * through getters.
 */
package my.com.jallevo.pcartv2;

public class Arraylist {
    int image;
    String pdt_name;
    String pdt_code;
    String pdt_id;

    /**
     * Arguments come in the order name, code, id, image; the fields are package-visible, so code
     * in this package can still change them.
     */
    public Arraylist(String product_name, String product_code, String product_id, int image) {
        pdt_name = product_name;
        pdt_code =product_code;
        pdt_id = product_id;
        this.image = image;
    }

    public String getName() {
        return pdt_name;
    }

    public String getCode() {
        return pdt_code;
    }
    public String getPdt_id() {return pdt_id;}

    public int getImage() {
        return image;
    }
}
