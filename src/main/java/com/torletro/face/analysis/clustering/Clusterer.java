/*
 * Picks a category id for a new item x from items that already have labels. data and categories
 * are parallel lists, so categories.get(i) labels data.get(i), and the result is one of those
 * labels or a new one.
 */
package com.torletro.face.analysis.clustering;

import com.torletro.face.stats.Clamps;
import com.torletro.face.stats.Evaluator;
import com.torletro.face.stats.Grouping;
import com.torletro.face.stats.Ranked;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Nearest-neighbour vote: the known items x accepts (close enough) are ranked by distance, the
 * nearest few vote with their category, and the category with most votes wins (on a tie, the one
 * whose vote came first, the nearest). With no accepted item, x starts a new category, one above
 * the largest known.
 */
public final class Clusterer<T extends Number> {
    private static final int VOTERS = 5;

    public int cluster(Evaluator x, List<? extends Evaluator> data, List<T> categories) {
        List<Ranked> near = new ArrayList<>();
        // Each call scans all of data, so the cost grows with the number of known items.
        for (int i = 0; i < data.size(); i++) {
            Evaluator item = data.get(i);
            if (x.accepts(item)) {
                near.add(new Ranked(i, x.evaluate(item)));
            }
        }
        if (near.isEmpty()) {
            return newCategory(categories);
        }
        Collections.sort(near);
        int voters = (int) Clamps.clamp(VOTERS, near.size());
        // One group per category, in the order of its nearest vote.
        Grouping<Ranked> votes = new Grouping<>();
        for (int v = 0; v < voters; v++) {
            Ranked ranked = near.get(v);
            int category = categories.get(ranked.index).intValue();
            int group = votes.indices.indexOf(category);
            if (group < 0) {
                votes.indices.add(category);
                votes.groups.add(new ArrayList<Ranked>());
                group = votes.count++;
            }
            votes.groups.get(group).add(ranked);
        }
        // The strict > keeps the earlier group on a tie: votes 3, 7, 7, 3, 5 make groups 3 (2
        // votes), 7 (2) and 5 (1), and 3 wins.
        int best = 0;
        for (int g = 1; g < votes.count; g++) {
            if (votes.groups.get(g).size() > votes.groups.get(best).size()) {
                best = g;
            }
        }
        return votes.indices.get(best);
    }

    private int newCategory(List<T> categories) {
        // Starts at 0, so an empty list gives 1 and labels below 0 are ignored; labels 2, 5 and 4
        // give 6.
        int max = 0;
        for (T category : categories) {
            max = Math.max(max, category.intValue());
        }
        return max + 1;
    }
}
