/*
 * Chooses among child drawables by matching the current view state against each child's state set,
 * and leaves the actual selection to the subclass's onStateChange. extractStateSet turns XML
 * attributes into a state set, and addStateSet stores it in StateArrayState. Its stateSets array
 * runs parallel to the container's children, so entry i describes child i. The constant state
 * stays shared until mutate, which calls onMutate at most once per drawable.
 */
package app.drawables;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.StateSet;

public abstract class AttributeStateDrawable extends ContainerDrawable {

    private StateArrayState arrayState;
    private boolean mutated;

    AttributeStateDrawable(StateArrayState aState) {
        if(aState != null) {
            this.setContainer(aState);
        }
    }

    @Override
    public void applyTheme(Resources.Theme t) {
        super.applyTheme(t);
        // Re-runs state selection with the current state once the theme has been applied.
        this.onStateChange(this.getState());
    }

    @Override
    protected abstract boolean onStateChange(int[] state);

    @Override
    void setContainer(ContainerState aState) {
        super.setContainer(aState);
        // Only a StateArrayState is cached; any other container state leaves the earlier
        // arrayState in place.
        if(aState instanceof StateArrayState) {
            this.arrayState = (StateArrayState) aState;
        }
    }

    int[] extractStateSet(AttributeSet attrs) {
        int count = attrs.getAttributeCount();
        int[] values = new int[count];
        int i = 0;
        for (int attr = 0; attr < count; attr++) {
            int id = attrs.getAttributeNameResource(attr);
            if (id == 0 || id == android.R.attr.id || id == android.R.attr.drawable) {
                // unresolved, id and drawable attributes are not states
                continue;
            }
            boolean value = attrs.getAttributeBooleanValue(attr, false);
            // A true attribute stores its id and a false one stores the negated id, which StateSet
            // matching reads as "must be absent". For example, state_pressed=true and
            // state_enabled=false give {pressed, -enabled}.
            values[i++] = value ? id : -id;
        }
        // Skipped attributes leave unused slots at the end, so the array is cut to the i entries
        // written.
        return StateSet.trimStateSet(values, i);
    }

    @Override
    public Drawable mutate() {
        // The mutated flag and the identity check make onMutate run at most once, and only when
        // the superclass mutate returns this drawable.
        if (!mutated && super.mutate() == this) {
            arrayState.onMutate();
            mutated = true;
        }
        return this;
    }

    abstract static class StateArrayState extends ContainerState {

        int[][] stateSets;

        StateArrayState(StateArrayState aState, AttributeStateDrawable aContainer, Resources res) {
            super(aState, aContainer, res);
            if(aState != null) {
                // A copied state refers to the same stateSets array object as its source.
                this.stateSets = aState.stateSets;
            } else {
                this.stateSets = new int[this.getCapacity()][];
            }
        }

        /**
         * Returns the first child whose set matches, so child order decides ties, or -1 when none
         * match. An empty set matches any state.
         */
        int findStateIndex(int[] states) {
            final int[][] stateSetsTemp = this.stateSets;
            final int count = this.getChildCount();
            for(int i = 0; i < count; ++i) {
                if(StateSet.stateSetMatches(stateSetsTemp[i], states)) {
                    return i;
                }
            }
            return -1;
        }

        int addStateSet(int[] stateSet, Drawable drawable) {
        	int pos = this.addChild(drawable);
            // Stores the set at the index addChild returned, which keeps stateSets aligned with
            // the children.
            this.stateSets[pos] = stateSet;
            return pos;
        }

        @Override
        public void resize(int size, int children) {
            super.resize(size, children);
            int[][] arrayTemp = new int[children][];
            // Copies the first size entries into a new array whose length is children.
            System.arraycopy(this.stateSets, 0, arrayTemp, 0, size);
            this.stateSets = arrayTemp;
        }

        @Override
        abstract void onMutate();

    }

}
