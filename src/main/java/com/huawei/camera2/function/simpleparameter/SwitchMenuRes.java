/*
 * Holds the settings-menu icon, title and optional remark resource ids plus the rank; remarkID
 * stays -1 unless the four-argument constructor gives one.
 */
package com.huawei.camera2.function.simpleparameter;

public class SwitchMenuRes {
    int iconID = -1;
    int titleID = -1;
    int remarkID = -1;
    int rank;

    public SwitchMenuRes(int iconID, int titleID, int rank){
        this.iconID = iconID;
        this.titleID = titleID;
        this.rank = rank;
    }

    public SwitchMenuRes(int iconID, int titleID, int remarkID, int rank){
        this.iconID = iconID;
        this.titleID = titleID;
        this.remarkID = remarkID;
        this.rank = rank;
    }
}
