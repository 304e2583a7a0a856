/*
 * Base for animators that keeps a lazily created listener list, while subclasses supply duration
 * and interpolator. Here start and cancel do nothing. Cloning gives the copy its own listener
 * list.
 */
package animation;

import android.view.animation.Interpolator;

import java.util.ArrayList;

public abstract class Animator implements Cloneable {

    /**
     * Null until the first listener is added and set back to null when the last one is removed, so
     * readers must allow for null.
     */
    ArrayList<AnimatorListener> listeners = null;

    public void cancel() {
    }

    public void start() {
    }

    public abstract Animator setDuration(long duration);

    public abstract void setInterpolator(Interpolator interpolator);

    @Override
    public Animator clone() {

        try{
            Animator copy = (Animator)super.clone();
            if(this.listeners != null) {
                // The copy gets a new list holding the same listener objects, so adding or
                // removing listeners on one animator leaves the other's list unchanged.
                copy.listeners = new ArrayList<>();
                int size = this.listeners.size();
                for (int i = 0; i < size; ++i) {
                    copy.listeners.add(this.listeners.get(i));
                }
            }
            return copy;
        }catch(CloneNotSupportedException e){
            // Cannot happen here because the class implements Cloneable.
            throw new AssertionError();
        }

    }

    public void addListener(AnimatorListener listener) {
        if(this.listeners == null) {
            this.listeners = new ArrayList<>();
        }

        this.listeners.add(listener);
    }

    public void removeListener(AnimatorListener listener) {
        if(this.listeners != null) {
            // ArrayList.remove drops only the first matching entry, so a listener added twice
            // stays registered once.
            this.listeners.remove(listener);
            if(this.listeners.size() == 0) {
                this.listeners = null;
            }
        }
    }

    public ArrayList<AnimatorListener> getListeners() {
        // Returns the live list, not a copy, or null when no listener is registered.
        return this.listeners;
    }

    public static interface AnimatorListener {
        void onAnimationCancel(Animator animation);

        void onAnimationEnd(Animator animation);

        void onAnimationRepeat(Animator animation);

        void onAnimationStart(Animator animation);
    }

}
