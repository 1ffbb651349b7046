/*
 * A Presentation on a given display that registers itself with the shared BasePresentationHelper
 * when it is built and tracks whether it is visible in isShow. show reports to the helper by the
 * index that add returned, while hide passes the instance itself. dismiss only clears isShow and
 * does not tell the helper.
 */
package my.com.jallevo.pcartv2;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;

public class BasePresentation extends Presentation {
    private static final String TAG = "BasePresentation";
    public boolean isShow;
    public BasePresentationHelper helper;
    int index;

    public BasePresentation(Context outerContext, Display display) {
        super(outerContext, display);
        helper = BasePresentationHelper.getInstance();
        // The index is kept so that later helper.show calls can identify this presentation.
        index = helper.add(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void hide() {
        super.hide();
        helper.hide(this);
        isShow = false;
        Log.i(TAG, "hide");
    }


    @Override
    public void show() {
        // Failures from super.show() are logged, and then the helper is not notified and isShow
        // is not set.
        try {
            super.show();
        } catch (Exception e) {
            Log.e(TAG, "show failed", e);
            return;
        }

        try {
            Log.i(TAG, "show");
            helper.show(index);
            isShow = true;
        } catch (Exception e) {
        }

    }

    @Override
    public void dismiss() {
        try {
            // isShow is cleared before super.dismiss, so it reads false even if dismissing throws.
            isShow = false;
            Log.i(TAG, "dismiss");
            super.dismiss();
        } catch (Exception e) {
        }
    }
}
