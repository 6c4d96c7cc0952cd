/*
 * Collects ranking entries for one practice id; the list starts empty and addRandkInfo appends in
 * call order, with no deduplication or sorting.
 */
package com.bokecc.sdk.mobile.live.pojo;

import java.util.ArrayList;
import java.util.List;

public class PracticeRankInfo {

    private String id;

    private List<ViewerRankInfo> rankList = new ArrayList<>();

    public PracticeRankInfo(String id) {
        this.id = id;
    }

    public List<ViewerRankInfo> getRankList() {
        return rankList;
    }

    public void addRandkInfo(ViewerRankInfo rankInfo) {
        rankList.add(rankInfo);
    }

}
