/*
 * Writes ReplayDrawData objects into ObjectBox. The nested Factory creates a cursor for each
 * transaction. put hands the entity's fields to the store in one collect call, keyed by property
 * ids taken from ReplayDrawData_, and reads the id through the getter shared with that class.
 */
package com.bokecc.sdk.mobile.live.replay.pojo;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class ReplayDrawDataCursor extends Cursor<ReplayDrawData> {
    @Internal
    static final class Factory implements CursorFactory<ReplayDrawData> {
        @Override
        public Cursor<ReplayDrawData> createCursor(Transaction tx, long cursor, BoxStore boxStoreForEntities) {
            return new ReplayDrawDataCursor(tx, cursor, boxStoreForEntities);
        }
    }

    private static final ReplayDrawData_.ReplayDrawDataIdGetter ID_GETTER = ReplayDrawData_.__ID_GETTER;


    /**
     * Property ids 2 to 5 are cached once from ReplayDrawData_; they tell the store which column
     * each value belongs to.
     */
    private static final int __ID_time = ReplayDrawData_.time.id;
    private static final int __ID_data = ReplayDrawData_.data.id;
    private static final int __ID_pageNum = ReplayDrawData_.pageNum.id;
    private static final int __ID_drawData = ReplayDrawData_.drawData.id;

    public ReplayDrawDataCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, ReplayDrawData_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(ReplayDrawData entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(ReplayDrawData entity) {
        String data = entity.data;
        // A null string is passed with property id 0, so the store skips it instead of writing a
        // value.
        int __id2 = data != null ? __ID_data : 0;
        String drawData = entity.drawData;
        int __id4 = drawData != null ? __ID_drawData : 0;

        long __assignedId = collect313311(cursor, entity.id, 3, __id2, data, __id4, drawData, 0, null, 0, null, __ID_time, entity.time, __ID_pageNum, entity.pageNum, 0, 0L, 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0);
        // The id chosen by the store is written back into the entity, so a later put of the same
        // object addresses the same record.
        entity.id = __assignedId;
        return __assignedId;
    }
}
