package com.mivorio.dev442089.app499692;

import android.widget.Toast;

final class Audio76533$19 implements Runnable {
    final /* synthetic */ Audio76533 this$0;

    Audio76533$19(Audio76533 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG; dialog 3 is removed first so it does not stay over
        // the message.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
