/*
 * Describes the ReplayDrawData entity to ObjectBox: its name, numeric id, Java class, property
 * list, id property, id getter and cursor factory. These are held in static fields and returned by
 * the EntityInfo methods. MyObjectBox registers __INSTANCE, and ReplayDrawDataCursor reads the
 * property ids and the id getter from here. The ids must therefore match the model built in
 * MyObjectBox.
 */
package com.bokecc.sdk.mobile.live.replay.pojo;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class ReplayDrawData_ implements EntityInfo<ReplayDrawData> {

    public static final String __ENTITY_NAME = "ReplayDrawData";
    public static final int __ENTITY_ID = 1;
    public static final Class<ReplayDrawData> __ENTITY_CLASS = ReplayDrawData.class;
    public static final String __DB_NAME = "ReplayDrawData";

    public static final CursorFactory<ReplayDrawData> __CURSOR_FACTORY = new ReplayDrawDataCursor.Factory();

    @Internal
    static final ReplayDrawDataIdGetter __ID_GETTER = new ReplayDrawDataIdGetter();

    /**
     * Declared before the Property fields because static fields initialize in textual order;
     * placed after them, each Property would receive a null entity.
     */
    public final static ReplayDrawData_ __INSTANCE = new ReplayDrawData_();

    /**
     * The arguments are entity, position in the property list, property id, Java type and name;
     * only id is marked as the id property, and its database name is also "id".
     */
    public final static Property<ReplayDrawData> id = new Property<ReplayDrawData>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public final static Property<ReplayDrawData> time = new Property<ReplayDrawData>(__INSTANCE, 1, 2, int.class, "time");

    public final static Property<ReplayDrawData> data = new Property<ReplayDrawData>(__INSTANCE, 2, 3, String.class, "data");

    public final static Property<ReplayDrawData> pageNum = new Property<ReplayDrawData>(__INSTANCE, 3, 4, int.class, "pageNum");

    public final static Property<ReplayDrawData> drawData = new Property<ReplayDrawData>(__INSTANCE, 4, 5, String.class, "drawData");

    /**
     * The order follows positions 0 to 4 given to each Property.
     */
    public final static Property<ReplayDrawData>[] __ALL_PROPERTIES = new Property[]{
            id,
            time,
            data,
            pageNum,
            drawData
    };

    public final static Property<ReplayDrawData> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public Class<ReplayDrawData> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<ReplayDrawData>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<ReplayDrawData> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<ReplayDrawData> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<ReplayDrawData> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Internal
    static final class ReplayDrawDataIdGetter implements IdGetter<ReplayDrawData> {
        @Override
        public long getId(ReplayDrawData object) {
            return object.id;
        }
    }
}
