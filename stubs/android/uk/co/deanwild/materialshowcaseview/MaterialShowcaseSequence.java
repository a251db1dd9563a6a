// Replacement for the showcase-tips library (uk.co.deanwild.materialshowcaseview), which isn't served
// here: tips shown one after another, the next when the last is dismissed. A sequence with an id is
// shown once: it goes on from the first tip not yet dismissed. Only the members the app calls.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {
    private final SharedPreferences prefs;
    private final String key;
    private final List<MaterialShowcaseView> items = new ArrayList<>();

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        prefs = activity.getSharedPreferences("material_showcaseview_prefs", Context.MODE_PRIVATE);
        key = "sequence_" + sequenceId;
    }

    public void setConfig(ShowcaseConfig config) {
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView item) {
        items.add(item);
        return this;
    }

    public void start() {
        showFrom(prefs.getInt(key, 0));
    }

    private void showFrom(int index) {
        if (index >= items.size()) return;
        MaterialShowcaseView item = items.get(index);
        item.setOnDismissed(() -> {
            prefs.edit().putInt(key, index + 1).apply();
            showFrom(index + 1);
        });
        item.show();
    }
}
