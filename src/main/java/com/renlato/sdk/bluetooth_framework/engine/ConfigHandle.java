/*
 * Tracks a batch of characteristic requests against their answers, matching UUIDs
 * case-insensitively; all methods share the instance lock.
 */
package com.renlato.sdk.bluetooth_framework.engine;

import java.util.ArrayList;
import java.util.List;

/// <summary>
/// 配置请求跟踪：记录已请求与已应答的特征
/// </summary>
public class ConfigHandle {

    private final List<String> _Requests = new ArrayList<String>();

    private final List<String> _Responds = new ArrayList<String>();

    private boolean _IsRequestComplete = false;

    public synchronized void ConfigRequest(String uuid) {
        _Requests.add(uuid.toLowerCase());
    }

    public synchronized void ConfigRespond(String uuid) {
        _Responds.add(uuid.toLowerCase());
    }

    /**
     * Marks the request list final; until then the batch is never complete.
     */
    public synchronized void ConfigRequestComplete() {
        _IsRequestComplete = true;
    }

    public synchronized boolean IsComplete() {
        // containsAll ignores counts and extra answers, so one answer covers a UUID requested
        // twice, and an empty batch is complete once marked final.
        return _IsRequestComplete && _Responds.containsAll(_Requests);
    }
}
