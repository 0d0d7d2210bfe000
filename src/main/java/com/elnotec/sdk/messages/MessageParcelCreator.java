/*
 * Rebuilds MessageParcel instances from a Parcel and allocates typed arrays for them.
 */
package com.elnotec.sdk.messages;

import android.os.Parcel;
import android.os.Parcelable;

final class MessageParcelCreator implements Parcelable.Creator {
    @Override
    public Object[] newArray(int size) {
        return new MessageParcel[size];
    }

    @Override
    public Object createFromParcel(Parcel in) {
        // The byte only selects the package-level constructor.
        return new MessageParcel(in, (byte) 0);
    }
}
