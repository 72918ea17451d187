package com.dordador.imagetalk;

import com.dordador.widget.AlphabetListView;

/**
 * Scrolls the list to the stored row for the tapped index letter.
 */
final class FriendChooserActivity$2 implements AlphabetListView.IndexChangedListener {
    final FriendChooserActivity owner;

    FriendChooserActivity$2(FriendChooserActivity activity) {
        owner = activity;
    }

    @Override
    public final void onIndexChanged(String s) {
        if (owner.letterIndex.containsKey(s)) {
            // Positions are stored when the list is built. Filtering can shrink the list
            // afterwards, so an index past the end is ignored.
            if (((Integer)owner.letterIndex.get(s)).intValue() < owner.mListView.getCount())
                owner.mListView.setSelectionFromTop(((Integer)owner.letterIndex.get(s)).intValue(), 0);
            return;
        }
    }
}
