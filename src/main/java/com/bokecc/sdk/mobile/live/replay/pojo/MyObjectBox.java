/*
 * Sets up the ObjectBox store for the single ReplayDrawData entity. builder() takes the binary
 * model from getModel(), registers the entity info from ReplayDrawData_, and leaves the caller to
 * finish the BoxStoreBuilder.
 */
package com.bokecc.sdk.mobile.live.replay.pojo;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class MyObjectBox {

    public static BoxStoreBuilder builder() {
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        builder.entity(ReplayDrawData_.__INSTANCE);
        return builder;
    }

    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // Each id call pairs a local id with a long uid; entity id 1 and property ids 1 to 5 must
        // match those in ReplayDrawData_, and the last ids must equal the highest declared.
        modelBuilder.lastEntityId(1, 6797479945688903554L);
        modelBuilder.lastIndexId(0, 0L);
        modelBuilder.lastRelationId(0, 0L);

        ModelBuilder.EntityBuilder entityBuilder;
        entityBuilder = modelBuilder.entity("ReplayDrawData").id(1, 6797479945688903554L)
                .lastPropertyId(5, 7764515857770397452L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 7111088798202761003L).flags(1);
        entityBuilder.property("time", 5).id(2, 2124276269045488134L).flags(4);
        entityBuilder.property("data", 9).id(3, 2487632263354791134L);
        entityBuilder.property("pageNum", 5).id(4, 2442631525512051569L).flags(4);
        entityBuilder.property("drawData", 9).id(5, 7764515857770397452L);
        entityBuilder.entityDone();
        return modelBuilder.build();
    }
}
