/*
 * Stand-in for com.nifcloud.mbaas.core.NCMBDialogPushConfiguration of the NIFCLOUD mobile backend
 * SDK, which no registry here serves. It holds only the member this app calls: it keeps the
 * display type; NCMBPush.dialogPushHandler shows every push the same way (a Toast).
 */
package com.nifcloud.mbaas.core;

public class NCMBDialogPushConfiguration {

    int displayType;

    public void setDisplayType(int displayType) {
        this.displayType = displayType;
    }
}
