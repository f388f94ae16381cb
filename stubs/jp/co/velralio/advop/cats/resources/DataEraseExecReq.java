/*
 * Stand-in for the CATS client's data erase request resource, which the monitor service sends as
 * the RESOURCE_OBJECT map of its DataEraseExecReq broadcast.
 */
package jp.co.velralio.advop.cats.resources;

import java.util.HashMap;

public class DataEraseExecReq {
    /** Key of the request status in the resource map. */
    public static final String KEY_STATUS = "status";

    private final HashMap<String, Object> mResource;

    public DataEraseExecReq(HashMap<String, Object> resource) {
        mResource = resource;
    }

    public int getStatus() {
        return ((Number) mResource.get(KEY_STATUS)).intValue();
    }
}
