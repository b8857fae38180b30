/*
 * Copies the notice, ranking and template revision numbers from an init response into a map keyed
 * by revision type, fixed at construction.
 */
package com.torletro.network;

import com.torletro.network.request.InitResponse;

import java.util.HashMap;

final public class RevisionState {
    public enum RevisionType {
        Notice, Ranking, Template
    }

    private final HashMap<RevisionType, Integer> revisions;

    public RevisionState(InitResponse initResponse) {
        revisions = new HashMap<>(RevisionType.values().length);
        final InitResponse res = initResponse;
        // A null response throws here, since its fields are read directly.
        revisions.put(RevisionType.Notice, res.noticeRevision);
        revisions.put(RevisionType.Ranking, res.rankingRevision);
        revisions.put(RevisionType.Template, res.templateRevision);
    }
}
