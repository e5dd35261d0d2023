/*
 * View contract giving a layout id, data setup and view binding.
 */
package com.belnoro.chat.base.mvp;

import android.os.Bundle;
import android.view.View;

public interface BaseView<P> {
    int getLayoutId();

    void initData(Bundle savedInstanceState);

    void bindUI(View rootView);
}
