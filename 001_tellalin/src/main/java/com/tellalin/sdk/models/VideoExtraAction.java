/*
 * Serializable holder for one extra action attached to a video ad: an id, a value, a URL and a
 * list of parameter strings. resolveUrl turns the stored action URL into a usable address through
 * FileUtils.resolveUrl.
 */
package com.tellalin.sdk.models;

import android.content.Context;

import com.tellalin.app.pokktsdk.exceptions.TellalinException;
import com.tellalin.app.pokktsdk.util.FileUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VideoExtraAction implements Serializable {

    private static final long serialVersionUID = 6L;

    /**
     * Created empty in the constructor and has no setter; callers add parameters through the list
     * that getActionParams returns.
     */
    private List<String> actionParams;

    private String actionUrl = "";

    private String actionValue = "";

    /**
     * Unlike the other strings, this starts as null until setActionId is called.
     */
    private String actionId;


    public VideoExtraAction() {
        actionParams = new ArrayList<String>();
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public String getActionValue() {
        return actionValue;
    }

    public void setActionValue(String actionValue) {
        this.actionValue = actionValue;
    }

    public List<String> getActionParams() {
        return actionParams;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public String resolveUrl(Context context, String trackerParam, String pattern) throws TellalinException {
        return FileUtils.resolveUrl(context, this.actionUrl, trackerParam, false, pattern);
    }
}
