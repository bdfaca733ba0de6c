/*
 * Carries one window's open request through a Parcel so it can travel in a fragment's arguments
 * bundle. The Parcel constructor and writeToParcel must keep the same field order.
 */
package com.pelronor.hybird.md.engine.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a window is opened with. realUrl is the url resolved to what the web view loads.
 */
public class WindowParam implements Parcelable {
    public String name;
    public String url;
    public String realUrl;
    public String pageParam;
    public String animation;
    public int delay;
    public boolean reload;

    public WindowParam() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. reload comes back from an
     * int, and any non-zero value counts as true.
     */
    protected WindowParam(Parcel in) {
        name = in.readString();
        url = in.readString();
        realUrl = in.readString();
        pageParam = in.readString();
        animation = in.readString();
        delay = in.readInt();
        reload = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(realUrl);
        dest.writeString(pageParam);
        dest.writeString(animation);
        dest.writeInt(delay);
        dest.writeInt(reload ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild the object from a Parcel, as getParcelable on a Bundle does.
     */
    public static final Creator<WindowParam> CREATOR = new Creator<WindowParam>() {
        @Override
        public WindowParam createFromParcel(Parcel in) {
            return new WindowParam(in);
        }

        @Override
        public WindowParam[] newArray(int size) {
            return new WindowParam[size];
        }
    };
}
