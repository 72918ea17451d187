package com.dordador.imagetalk;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Rebuilds or narrows the visible list on every text change.
 */
final class FriendChooserActivity$3 implements TextWatcher {
    final FriendChooserActivity owner;

    FriendChooserActivity$3(FriendChooserActivity activity) {
        owner = activity;
    }

    /**
     * Runs on every keystroke, including deletions, which trigger the rebuild path.
     */
    public final void onTextChanged(CharSequence charsequence, int i, int j, int k) {
        FriendChooserActivity.onSearchTextChanged(owner);
    }

    public final void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
    }

    public final void afterTextChanged(Editable editable) {
    }
}
