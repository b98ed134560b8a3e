/*
 * Wires a click on the required close view of a BaseIntroductionActivity to its onCloseClicked
 * method; reset has nothing to clear because no view reference is kept in fields.
 */
package com.jaldavia.app.intro;

import android.view.View;

import butterknife.ButterKnife;

import com.jaldavia.app.R;

public class BaseIntroductionActivity$$ViewInjector {
    public static void inject(ButterKnife.Finder finder,final BaseIntroductionActivity target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.close, "method 'close'");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p0) {
                target.onCloseClicked();
            }
        });
    }

    public static void reset(BaseIntroductionActivity target) {
    }
}
