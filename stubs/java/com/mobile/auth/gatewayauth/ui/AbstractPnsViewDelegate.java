// Stand-in for the carrier one-key sign-in SDK: the app's hook on its own layout in the login
// page. PhoneNumberAuthHelper inflates the layout when the login page stand-in opens and calls
// onViewCreated with it.
package com.mobile.auth.gatewayauth.ui;

import android.view.View;

public abstract class AbstractPnsViewDelegate {
    private View view;

    public abstract void onViewCreated(View view);

    /** A view of the layout given to onViewCreated, null before it or when absent. */
    public View findViewById(int id) {
        return view != null ? view.findViewById(id) : null;
    }

    /** Called by PhoneNumberAuthHelper with the inflated layout. */
    public void create(View view) {
        this.view = view;
        onViewCreated(view);
    }
}
