/*
 * Base for stored model objects: it holds the owning user id, the object's id and its bridge id.
 * It hands save, delete and update to whichever CRUDBehavior the caller passes in, so storage
 * logic stays outside the model.
 */
package com.gmail.beuz.notifihue.Model;

import android.content.Context;

import com.gmail.beuz.notifihue.Controller.CRUD.CRUDBehavior;
import com.philips.lighting.model.PHBridgeResourcesCache;

public abstract class FireBaseObject {
    public String userId;
    public String id;
    public String bridgeId;

    public void save(CRUDBehavior behavior) {
        behavior.save(this);
    }

    public void delete(CRUDBehavior behavior) {
        behavior.delete(this);
    }
    public boolean update(Context context, CRUDBehavior behavior, PHBridgeResourcesCache cache) {
        return behavior.update(context, this, cache);
    }
}
