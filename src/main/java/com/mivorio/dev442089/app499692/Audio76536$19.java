package com.mivorio.dev442089.app499692;

import android.widget.Toast;

final class Audio76536$19 implements Runnable {
    final Audio76535 this$0;

    Audio76536$19(final Audio76535 this_) {
        this$0 = this_;
    }

    @Override
    public final void run() {
        // Failure path: closes dialog 3 and shows a long toast instead of dialog 2.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
