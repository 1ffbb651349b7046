package my.com.jallevo.pcartv2;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every BasePresentation made, under the index add() returns, and which one is on the second
 * display. Showing one hides the one shown before, so a single presentation is on the display at a
 * time.
 */
public class BasePresentationHelper {
    private static final String TAG = "BasePresentationHelper";
    private static BasePresentationHelper instance;
    private List<BasePresentation> presentations = new ArrayList<BasePresentation>();
    private int shown_index = -1;

    private BasePresentationHelper() {
    }

    public static synchronized BasePresentationHelper getInstance() {
        if (instance == null) {
            instance = new BasePresentationHelper();
        }
        return instance;
    }

    public int add(BasePresentation presentation) {
        presentations.add(presentation);
        return presentations.size() - 1;
    }

    public void show(int index) {
        Log.i(TAG, "show " + String.valueOf(index));
        if (shown_index != -1 && shown_index != index) {
            BasePresentation previous = presentations.get(shown_index);
            if (previous.isShow) {
                // previous.hide() comes back through hide() below and clears shown_index
                previous.hide();
            }
        }
        shown_index = index;
    }

    public void hide(BasePresentation presentation) {
        Log.i(TAG, "hide " + String.valueOf(presentations.indexOf(presentation)));
        if (shown_index != -1 && presentations.get(shown_index) == presentation) {
            shown_index = -1;
        }
    }
}
